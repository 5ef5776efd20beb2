/*
 * Carries the whole configuration of one repository into a plugin call: location, credentials,
 * storage kind, format options, the transporter that reaches it, and cloud tuning. It can be built
 * empty and filled with chained setters, or built with the full constructor. toString leaves out
 * both passwords, pinnedKey, the listener and the encryption info, so printing the repository
 * never shows them.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.ProgressListener;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A backup repository as a plugin sees it: where it is, how to reach it, through which
 * transporter, and how it stores data.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"password", "encryptionPassword", "pinnedKey", "progressListener", "encryptionInfo"})
@Accessors(chain = true)
public class PluginBackupRepository implements PluginBackupDataStorage {

    private Long id;
    private String uuid;
    private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType;
    private RepositoryConstants.TYPE type;
    private String path;
    private String name;
    private String username;
    private String password;
    private String advancedMountOptions;
    private RepositoryConstants.DEVICE_TYPE deviceType;
    private TransporterHostInfo hostInfo;
    private RepositoryConstants.COMPRESSION compression;
    // Boxed flags such as this one can be null as well as true or false, so unboxing them without
    // a null check can throw.
    private Boolean useDeduplication;
    private Boolean encryption;
    private String encryptionPassword;
    private Boolean enforceExplicitFileSystemSync;
    // Primitive flags like this one start false when the no-argument constructor is used.
    private boolean runUnderElevatedPrivileges;
    private String msTenantId;
    private Boolean backupImmutabilitySupport;
    private boolean federatedRepositoryMember;
    private boolean azureBlockBlob;
    // The S3 tuning values use the units in their names: megabytes per upload chunk, kilobytes per
    // download chunk, and seconds of minimum retry delay. Being boxed, each may be null.
    private Integer s3UploadChunkSizeInMb;
    private Integer s3DownloadChunkSizeInKb;
    private Integer s3MinRetryDelayInSecond;
    private boolean s3UseCaCertificate;
    // The full constructor does not set this; only the setter fills it.
    private String pinnedKey;
    /**
     * The encryption of the backup a call reads, when the call needs it.
     */
    private BackupEncryptionInfo encryptionInfo;
    /**
     * Set only for calls that report progress, such as listing the backups of a SaaS repository.
     */
    private transient ProgressListener progressListener;

    // Takes every configuration field in declaration order but leaves pinnedKey, encryptionInfo
    // and progressListener null. Nothing is checked or copied.
    public PluginBackupRepository(Long id, String uuid, RepositoryConstants.DATA_STORAGE_TYPE dataStorageType,
                                  RepositoryConstants.TYPE type, String path, String name, String username, String password,
                                  String advancedMountOptions, RepositoryConstants.DEVICE_TYPE deviceType,
                                  TransporterHostInfo hostInfo, RepositoryConstants.COMPRESSION compression,
                                  Boolean useDeduplication, Boolean encryption, String encryptionPassword,
                                  Boolean enforceExplicitFileSystemSync, boolean runUnderElevatedPrivileges, String msTenantId,
                                  Boolean backupImmutabilitySupport, boolean federatedRepositoryMember, boolean azureBlockBlob,
                                  Integer s3UploadChunkSizeInMb, Integer s3DownloadChunkSizeInKb,
                                  Integer s3MinRetryDelayInSecond, boolean s3UseCaCertificate) {
        this.id = id;
        this.uuid = uuid;
        this.dataStorageType = dataStorageType;
        this.type = type;
        this.path = path;
        this.name = name;
        this.username = username;
        this.password = password;
        this.advancedMountOptions = advancedMountOptions;
        this.deviceType = deviceType;
        this.hostInfo = hostInfo;
        this.compression = compression;
        this.useDeduplication = useDeduplication;
        this.encryption = encryption;
        this.encryptionPassword = encryptionPassword;
        this.enforceExplicitFileSystemSync = enforceExplicitFileSystemSync;
        this.runUnderElevatedPrivileges = runUnderElevatedPrivileges;
        this.msTenantId = msTenantId;
        this.backupImmutabilitySupport = backupImmutabilitySupport;
        this.federatedRepositoryMember = federatedRepositoryMember;
        this.azureBlockBlob = azureBlockBlob;
        this.s3UploadChunkSizeInMb = s3UploadChunkSizeInMb;
        this.s3DownloadChunkSizeInKb = s3DownloadChunkSizeInKb;
        this.s3MinRetryDelayInSecond = s3MinRetryDelayInSecond;
        this.s3UseCaCertificate = s3UseCaCertificate;
    }

    // Treats a missing compression setting like DISABLED: null and DISABLED give false, and any
    // other constant gives true.
    public boolean isCompressionEnabled() {
        return compression != null && compression != RepositoryConstants.COMPRESSION.DISABLED;
    }
}
