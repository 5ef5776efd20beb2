/*
 * Maps an entity onto the BackupObjectVmInfo table with only a generated id. Hibernate's
 * second-level cache holds it under a read-write strategy.
 */
package com.company.product.services.backup.object.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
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

/**
 * The VM part of a backup object, owned by it; every backup object gets one when it is recorded.
 */
@Entity
@Table(name = "BackupObjectVmInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectVmInfo {

    /**
     * Null until the row is inserted; the database IDENTITY column assigns it, so the id is known
     * only once the insert has run.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
}
