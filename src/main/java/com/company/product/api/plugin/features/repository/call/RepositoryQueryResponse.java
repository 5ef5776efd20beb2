/*
 * Returned by the repository calls that describe a repository. The main constructor fills
 * identity, sizes, storage settings, ratios and clock, and the state flags are set afterwards
 * through setters. The error constructor leaves every field at its default.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A repository's identity and state: its UUID, the total and free size of its location, the space
 * allocated to it and consumed by its backups, its storage settings, its compression and
 * deduplication ratios, and its clock (Unix milliseconds, 0 when unknown). It also tells whether
 * the repository is consistent, whether a maintenance was interrupted, and whether a backup of its
 * metadata exists.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class RepositoryQueryResponse extends RepositoryResponse {

    /**
     * Null when the error constructor was used.
     */
    private String uuid;
    /**
     * Plain longs, so an error response reads zero for every size.
     */
    private long freeSize;
    private long totalSize;
    private long allocatedSize;
    private long consumedSize;
    private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType;
    private RepositoryConstants.COMPRESSION compression;
    /**
     * Boxed, so it may be null, which is distinct from false.
     */
    private Boolean deduplication;
    private float compressionRatio;
    private float deduplicationRatio;
    /**
     * Zero means the clock was not known.
     */
    private long repositoryTime;
    /**
     * True by default, even in an error response. Only an explicit setter call marks the
     * repository inconsistent.
     */
    private boolean consistent = true;
    /**
     * False unless a setter is called; neither constructor sets this or hasMetadataBackup.
     */
    private boolean maintenanceInterrupted;
    private boolean hasMetadataBackup;

    /**
     * freeSize comes before totalSize, and the four longs that follow can be swapped without a
     * compile error, so keep the order exactly.
     */
    public RepositoryQueryResponse(String uuid, long freeSize, long totalSize, long allocatedSize, long consumedSize,
                                   RepositoryConstants.DATA_STORAGE_TYPE dataStorageType,
                                   RepositoryConstants.COMPRESSION compression, Boolean deduplication, float compressionRatio,
                                   float deduplicationRatio, long repositoryTime) {
        this.uuid = uuid;
        this.freeSize = freeSize;
        this.totalSize = totalSize;
        this.allocatedSize = allocatedSize;
        this.consumedSize = consumedSize;
        this.dataStorageType = dataStorageType;
        this.compression = compression;
        this.deduplication = deduplication;
        this.compressionRatio = compressionRatio;
        this.deduplicationRatio = deduplicationRatio;
        this.repositoryTime = repositoryTime;
    }

    /**
     * Sets only the error; consistent stays true and all sizes stay zero.
     */
    public RepositoryQueryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        super(error);
    }
}
