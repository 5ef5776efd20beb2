/*
 * Describes one folder-level backup run of a physical machine as a mutable bean; Lombok supplies
 * getters and chained setters, and the hand-written toString is the only code. Its fields match
 * the block-level physical backup job, except that sourceFolders and sourceFileLevelMetadata take
 * the place of sourcePmMetadata. Nothing here validates, defaults or cross-checks any value.
 */
package com.company.product.api.plugin.plugins.physical.job.backup.fileLevel;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs up folders of a physical machine, file by file, through the transporter installed on it,
 * into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileLevelBackupJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    /**
     * Four transporter references are kept independently; any of them may be null, and none is
     * derived from another here.
     */
    private TransporterHostInfo proxyTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private TransporterHostProxyInfo transporterHostProxyInfo;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourcePm;
    /**
     * Both maps are kept by reference. A missing key gives null from get, and unboxing a null
     * Boolean throws NullPointerException.
     */
    private Map<String, Boolean> diskMapping;
    private Map<String, VolumeMappingInfo> volumeMapping;
    private JobObjectInfo targetBackupObject;
    private String lastSavepointUuid;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private String formattedJobStartDate;
    /**
     * The primitive booleans default to false and get is-prefixed getters such as isFullBackup and
     * isUseAppAwareProcessing.
     */
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private Credential credential;
    private Long bandwidthLimit;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private boolean encryptData;
    private boolean profilingEnabled;
    private Integer blockSize;
    /**
     * An unset int reads as 0; this class does not count it from sourceFolders or the mappings.
     */
    private int disksToProcess;
    /**
     * Stored by reference and may be null or empty; nothing here checks the folder strings.
     */
    private List<String> sourceFolders;
    private Integer snapshotSize;
    /**
     * The Lombok accessors return and keep sourceFileLevelMetadata and customState by reference,
     * so writing to either array changes this job.
     */
    private byte[] sourceFileLevelMetadata;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private CollectHostInfoResponse hostInfoResponse;
    private String customTargetBackupUuid;
    private byte[] customState;

    @Override
    public String toString() {
        // Only uuid and name appear, so the credential, folder list and byte arrays stay out of
        // the string.
        return "FileLevelBackupJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
