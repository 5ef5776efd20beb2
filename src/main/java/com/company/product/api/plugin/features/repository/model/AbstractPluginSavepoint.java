/*
 * Holds the state of a savepoint that all plugins share, with chained Lombok getters and setters,
 * and subclasses add their own fields. toString lists only the UUID, name, type and creation time,
 * so the metadata bytes, statistics and disk and NIC lists are never printed.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A recovery point of a backup as a plugin keeps it: when and how it was made, its size, the disks
 * and network adapters of the source at that time, and the metadata the product stored with it.
 * Each plugin extends it with what its savepoints hold.
 */
@Getter
@Setter
@ToString(of = {"uuid", "name", "type", "created"})
@Accessors(chain = true)
public abstract class AbstractPluginSavepoint {

    private String uuid;
    private String name;
    private DateTime created;
    private RepositoryConstants.SAVEPOINT_TYPE type;
    // Holds the UUID of the savepoint this one follows.
    private String previousSavepointUuid;
    private String internalSavepointIdentifier;
    private String tapeBackupUuid;
    /**
     * For a savepoint written to tape: whether this part is the last of the savepoint.
     */
    private Boolean last;
    private Long consumedSize;
    private Long uncompressedSize;
    private Integer blockSize;
    private DateTime retainUntilDate;
    // Stored as given, with no copy, so a caller that changes the array after setting it also
    // changes the savepoint.
    private byte[] sourceItemMetadata;
    private String statistics;
    private List<PboDisk> virtualDisks;
    private List<PboNic> virtualNics;
}
