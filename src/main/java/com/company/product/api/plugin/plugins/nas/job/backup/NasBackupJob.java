/*
 * Mutable job object for the NAS backup. It holds the file share and its source folders, the items
 * to leave out, the target repository and backup object, and the backup options. Unlike the VM
 * jobs, it implements StatefulJob and BackupEncryptionJob directly, with no interface of its own,
 * so callers read it through this class's Lombok getters. toString prints only uuid and name,
 * which keeps fileShareHostInfo and the share password it holds out of the output.
 */
package com.company.product.api.plugin.plugins.nas.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs up folders of a file share, file by file, into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasBackupJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo targetBackupObject;
    private String lastSavepointUuid;
    private String formattedJobStartDate;
    /**
     * The flag and fullBackupMode are independent fields, and nothing here checks one against the
     * other.
     */
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private boolean encryptData;
    private boolean profilingEnabled;
    private Integer blockSize;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int disksToProcess;
    private FileShareHostInfo fileShareHostInfo;
    private List<String> sourceFolders;
    private List<String> excludedItems;
    private byte[] sourceFileShareMetadata;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String customTargetBackupUuid;
    private byte[] customState;

    @Override
    public String toString() {
        return "NasBackupJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
