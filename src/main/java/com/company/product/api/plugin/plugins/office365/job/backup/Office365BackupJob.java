/*
 * Describes one Microsoft 365 backup run as a mutable bean: Lombok generates getters and chained
 * setters for every field, and toString is the only hand-written code. The caller sets the source,
 * target, content switches, backup and tracking modes, and credentials; nothing here validates or
 * defaults them.
 */
package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;

import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs up a Microsoft 365 item (a mailbox, OneDrive, SharePoint site or team) into a backup
 * repository, with the kinds of content the job options select.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365BackupJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo targetTransporter;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourceItem;
    private Integer type;
    private SharePointSitesDescriptor sharePointSitesDescriptor;
    private byte[] sourceVmMetadata;
    private JobObjectInfo targetBackupObject;
    private String lastSavepointUuid;
    /**
     * The content switches are Boolean wrappers, so an unset switch is null rather than false, and
     * unboxing it in a condition throws NullPointerException.
     */
    private Boolean backupGroupMailboxesFiles;
    private Boolean backupEmailMessages;
    private Boolean backupCalendarEvents;
    private Boolean backupContacts;
    private Boolean backupOneNotes;
    private Boolean backupPublicFolders;
    private Boolean backupInPlaceArchive;
    private Boolean backupInPlaceHold;
    private Boolean backupLitigationHold;
    /**
     * profilingEnabled, fullBackup and enabledTeamsExportApi are primitives that default to false,
     * and Lombok names their getters isProfilingEnabled, isFullBackup and isEnabledTeamsExportApi.
     */
    private boolean profilingEnabled;
    private Integer blockSize;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private boolean enabledTeamsExportApi;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;
    private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;
    /**
     * formattedJobStartDate is stored apart from jobStartDate and formattedDateFunc, and setting
     * either of those does not update it.
     */
    private String formattedJobStartDate;
    private Function<DateTime, String> formattedDateFunc;
    private Credential credential;
    private Credential accountCredential;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String customTargetBackupUuid;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    /**
     * Lombok's accessors hand out and keep the array reference itself, for customState as for
     * sourceVmMetadata, so writing to a returned array changes this job's state.
     */
    private byte[] customState;

    @Override
    public String toString() {
        // Only uuid and name are printed; the credentials, encryption info, descriptor and byte
        // arrays stay out of the string.
        return "Office365BackupJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
