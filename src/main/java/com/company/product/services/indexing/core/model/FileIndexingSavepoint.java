/*
 * Persists one indexed backup record to the FileIndexingSavepoints table, linking a savepoint
 * number to its job, backup object, repository and size. Hibernate accesses the fields directly,
 * and rows are cached read-write in the second-level cache.
 */
package com.company.product.services.indexing.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 *
 * File indexing savepoint entity describes a particular indexed backup record
 *
 */
@javax.persistence.Entity
@javax.persistence.Table(name = "FileIndexingSavepoints")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FileIndexingSavepoint implements Identifiable {

    /**
     * String names of properties; they must match the uuid, created and savepointId field names
     * below.
     */
    final public static String FIELD_UUID = "uuid";
    final public static String FIELD_CREATED = "created";
    final public static String FIELD_SAVE_POINT_ID = "savepointId";

    /**
     * The key is generated by the database, so it stays null until the entity is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "uuid", nullable = false)
    private String uuid;

    /**
     * A custom Hibernate user type converts this value instead of a standard mapping;
     * nullable=false makes the column NOT NULL when Hibernate generates the schema.
     */
    @Column(name = "created", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    /**
     * This is a primitive long, so an unset job ID is saved as 0 rather than null.
     */
    @Basic
    @Column(name = "JobId")
    private long jobId;

    @Basic
    @Column(name = "JobName")
    private String jobName;

    @Column(name = "savepointId", nullable = false)
    private long savepointId;

    @Column(name = "BackupObjectUuid", nullable = false)
    private String backupObjectUuid;

    @Column(name = "BackupRepositoryUuid", nullable = false)
    private String backupRepositoryUuid;

    @Column(name = "Size", nullable = false)
    private long size;

    @Override
    public String getName() {
        return null;
    }
}
