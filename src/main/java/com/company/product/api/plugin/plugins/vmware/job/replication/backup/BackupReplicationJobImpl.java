/*
 * Holds the settings of one replication from backup in fields with chained Lombok accessors; the
 * program sets them and the plugin reads them through BackupReplicationJob and the generated
 * getters. It tracks two savepoints, lastSavepointUuid and lastBackupSavepointUuid. It keeps
 * convertToThinDisk as its own field, and BackupRecoveryMappingInfo, unlike
 * VmReplicationMappingInfo, has no such flag.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The replication-from-backup job that the program hands to the VMware plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupReplicationJobImpl implements BackupReplicationJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private JobObjectInfo sourceBackupObject;
    private PluginBackupRepository sourceBackupRepository;
    private TargetHostInfo targetHostInfo;
    private int disksToProcess;
    private String targetVmName;
    private JobObjectInfo targetVm;
    private BackupRecoveryMappingInfo mappingInfo;
    private String lastSavepointUuid;
    /**
     * Kept apart from lastSavepointUuid; this class never compares or links the two.
     */
    private String lastBackupSavepointUuid;
    private boolean encryptData;
    private boolean convertToThinDisk;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        // Prints only uuid and name, so repository, host and encryption details stay out.
        return "BackupReplicationJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
