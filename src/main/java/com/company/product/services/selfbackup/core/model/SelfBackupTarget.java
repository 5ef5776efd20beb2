/*
 * JPA entity for one row of SelfBackupTargets, linking a backup repository to the self-backup
 * target list with a flag and two timestamps. Hibernate's second-level cache holds it with
 * read-write concurrency, and Lombok adds getters and chaining setters.
 */
package com.company.product.services.selfbackup.core.model;

import com.company.product.services.backup.repository.model.BackupRepository;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A repository chosen to hold the self backups (when not all repositories are), and whether its
 * self backups are destroyed when it is taken off the list.
 */
@Entity
@Table(name = "SelfBackupTargets")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupTarget {

    /**
     * Assigned by the database on insert, so it is null on a new, unsaved target.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Fetched lazily: the repository row is loaded only when first accessed. The join column is
     * required.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RepositoryId", nullable = false)
    private BackupRepository repository;

    /**
     * A Boolean object that defaults to false and is mapped as not null, so a new target keeps its
     * self backups on removal unless this is set.
     */
    @Basic
    @Column(name = "DestroyBackupsOnRemove", nullable = false)
    private Boolean destroyBackupsOnRemove = false;

    /**
     * Both times are stored as milliseconds in a long column through the named Hibernate type. The
     * entity never sets either one itself.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
