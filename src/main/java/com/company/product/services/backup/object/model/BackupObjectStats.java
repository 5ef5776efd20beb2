/*
 * Stores per-backup-object savepoint statistics as a cached JPA entity: counts of corrupted and
 * not-found savepoints and the total consumed space. Lombok generates getters and setters, and
 * with chained accessors each setter returns this so calls can be strung together.
 */
package com.company.product.services.backup.object.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "BackupObjectStats")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectStats {

  /**
   * The identity column makes the database assign the key on insert, so id is null until the
   * entity has been saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   *  Number of corrupted savepoints
   */
  @Basic
  @Column(name = "Corrupted", nullable = false)
  private Integer corrupted = 0;

  /**
   *  Number of savepoints not found
   */
  @Column(name = "NotFound", nullable = false)
  private Integer notFound = 0;

  /**
   *  Total space consumed by savepoints
   */
  @Basic
  @Column(name = "Consumed")
  private Long consumed;

}
