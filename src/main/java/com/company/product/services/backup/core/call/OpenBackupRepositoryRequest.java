/*
 * Holds every storage kind in one flat class, so for any one repository most fields stay null.
 * Boxed Boolean and Long fields can be null, which lets an absent value be told apart from false
 * or zero. Lombok generates accessors and chaining setters, and equals and hashCode leave out the
 * inherited fields.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Adds an existing repository: what the user entered, and the ids of the cloud items it lives
 * in. Create and update extend it.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class OpenBackupRepositoryRequest extends AsyncSupportedRequest {
    private Long transporterId;
    private String name;
    private String description;
    private Boolean preventModification;
    private BackupRepository.TYPE type;
    private BackupRepository.REPOSITORY_TYPE repositoryType;
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private String path;
    private BackupRepository.DEVICE_TYPE deviceType;
    private BackupRepository.CONNECTION_TYPE connectionType;
    private String catalystStoreName;
    private String serverName;
    private String cofcIdentifier;
    private String username;
    private String password;
    private String advancedMountOptions;
    private String volumeType;
    private Long storageSize;
    private Long chunkSize;
    private Boolean autoSize;
    private String encryptionPassword;
    /**
     * The cloud ids are grouped by provider: account, region and bucket for AWS, separate account,
     * region and bucket ids for Wasabi, account and bucket for Backblaze and for S3-compatible
     * storage, and a single container id for Azure Blob.
     */
    private Long awsAccountId;
    private Long regionId;
    private Long bucketId;
    private Long wasabiAccountId;
    private Long wasabiRegionId;
    private Long wasabiBucketId;
    private Long azureBlobContainerId;
    private BackupRepository.AZURE_BLOB_TYPE azureBlobType;
    private Long backblazeAccountId;
    private Long backblazeBucketId;
    private Long s3CompatibleAccountId;
    private Long s3CompatibleBucketId;
    private Boolean enforceExplicitFileSystemSync;
    private Boolean runUnderElevatedPrivileges;
    /**
     * Primitive, unlike the other flags, so it can never be null and is false unless set.
     */
    private boolean backupImmutabilitySupport;
    private MaintenanceInfo maintenanceInfo;
    /**
     * Ids of the member repositories, for a federated repository.
     */
    private List<Long> federatedRepositoryMembers;
}
