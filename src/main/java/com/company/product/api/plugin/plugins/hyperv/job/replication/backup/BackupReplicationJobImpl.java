/*
 * Mutable job object whose Lombok getters satisfy BackupReplicationJob and whose chained setters
 * return this, so a caller can fill it in one expression. Each field is set on its own, and
 * nothing here checks that the repository, target or mapping are present. toString prints only
 * uuid and name.
 */
package com.company.product.api.plugin.plugins.hyperv.job.replication.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The replication-from-backup job that the program hands to the Hyper-V plugin.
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
    private TransporterHostInfo targetProxyTransporter;
    private JobObjectInfo sourceBackupObject;
    private PluginBackupRepository sourceBackupRepository;
    private TargetHostInfo targetHostInfo;
    private int disksToProcess;
    private String targetVmName;
    private JobObjectInfo targetVm;
    private String lastSavepointUuid;
    private BackupRecoveryMappingInfo mappingInfo;
    /**
     * Stored separately from lastSavepointUuid; neither value is derived from the other in this
     * class.
     */
    private String lastBackupSavepointUuid;
    private boolean encryptData;
    private boolean convertToThinDisk;
    private String formattedJobStartDate;
    private boolean profilingEnabled;
    /**
     * Boxed fields such as bandwidthLimit stay null until set, while the boolean flags default to
     * false.
     */
    private Long bandwidthLimit;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        return "BackupReplicationJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
