/*
 * Names a savepoint by backup ID and savepoint ID, and carries the raw bytes that replace its
 * stored metadata. There is no listener or stop check.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Replaces the source item metadata stored with a savepoint.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"metadata"})
@Accessors(chain = true)
public class UpdateSavepointMetadataRequest extends AbstractRepositoryRequest {

    private String backupId;
    private String savepointId;
    // Kept out of toString, so printing the request never dumps the byte array. The array is
    // stored as given, not copied.
    private byte[] metadata;

    public UpdateSavepointMetadataRequest(PluginBackupRepository backupRepository, String backupId, String savepointId,
            byte[] metadata) {
        // No progress listener or stop check is passed, so both stay null in the base request.
        super(backupRepository, null, null);
        this.backupId = backupId;
        this.savepointId = savepointId;
        this.metadata = metadata;
    }
}
