/*
 * Maps one disk volume of a file indexing savepoint to the FileIndexingDiskVolumeInfo table, with
 * read-write second-level caching. Field access means Hibernate reads and writes the fields
 * directly rather than through the Lombok getters and setters.
 */
package com.company.product.services.indexing.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 *
 * Disk volume entity of a file indexing savepoint
 *
 */
@javax.persistence.Entity
@javax.persistence.Table(name = "FileIndexingDiskVolumeInfo")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FileIndexingDiskVolumeInfo implements Identifiable {

    /**
     * Must equal the name of the fileIndexingSavepoint field, because it names that property as a
     * string.
     */
    final public static String COLUMN_FILE_INDEXING_SAVEPOINT = "fileIndexingSavepoint";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "Uuid")
    private String uuid;

    /**
     * Lazy fetch means the savepoint is loaded only when this association is first used; the
     * foreign key is stored in the FileIndexingSavepointId column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FileIndexingSavepointId")
    private FileIndexingSavepoint fileIndexingSavepoint;

    @Column(name = "DriveLabel")
    private String driveLabel;

    @Column(name = "DriveLetter")
    private String driveLetter;

    @Column(name = "DriveUuid")
    private String driveUuid;

    @Override
    public String getName() {
        return null;
    }
}
