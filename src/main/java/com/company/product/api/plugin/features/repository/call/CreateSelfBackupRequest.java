/*
 * Bundles the repository, hooks, target backup object, source file, two timestamp forms and opaque
 * metadata for one createSelfBackup call.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Stores a self-backup file in the repository as a new recovery point of the self-backup object, with the given savepoint metadata.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class CreateSelfBackupRequest extends AbstractRepositoryRequest {

    /**
     * The self-backup object that the new recovery point is added to.
     */
    private String backupUuid;
    /**
     * A path read by the implementation. It is a String here, unlike the File used by
     * GetSelfBackupRequest.
     */
    private String filePath;
    private String timestamp;
    /**
     * Carried next to the raw timestamp; this type does not derive one from the other.
     */
    private String formattedTimestamp;
    /**
     * Stored as given; this type never reads or copies the bytes.
     */
    private byte[] metadata;

    /**
     * The shared repository, progress and stop arguments come first, then this request's own
     * fields in field order.
     */
    public CreateSelfBackupRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
            StopCheckCallback stopCheckCallback, String backupUuid,
            String filePath, String timestamp, String formattedTimestamp, byte[] metadata) {
        super(backupRepository, progressListener, stopCheckCallback);
        this.backupUuid = backupUuid;
        this.filePath = filePath;
        this.timestamp = timestamp;
        this.formattedTimestamp = formattedTimestamp;
        this.metadata = metadata;
    }
}
