/*
 * Describes one bare-metal recovery run as a mutable bean; Lombok generates getters and chained
 * setters, and toString is the only hand-written code. The caller sets the source repository,
 * savepoint, target host and disk mapping. Nothing here checks that mappingInfo covers
 * disksToProcess disks or that any field is set.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Writes a backup of a physical machine back onto the disks of a machine booted from the bare-
 * metal recovery media.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BareMetalRecoveryJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    /**
     * An int, so an unset count reads as 0.
     */
    private int disksToProcess;
    private PluginBackupRepository sourceBackupRepository;
    private HostInfo targetHostInfo;
    private JobObjectInfo sourceBackupObject;
    /**
     * The disk pairs come from a BmrMappingInfo, whose map is fixed at construction but not
     * copied.
     */
    private BmrMappingInfo mappingInfo;
    private String sourceSavepointIdentifier;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    /**
     * encryptData and profilingEnabled default to false, and Lombok names their getters
     * isEncryptData and isProfilingEnabled.
     */
    private boolean encryptData;
    private String formattedJobStartDate;
    private boolean profilingEnabled;
    private Long bandwidthLimit;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        // Only uuid and name are printed; the encryption info and customState stay out of the
        // string.
        return "BareMetalRecoveryJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
