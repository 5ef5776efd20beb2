/*
 * Creates, imports, edits and rolls back backup repository records, and lists the jobs that depend
 * on given repositories. open and create both go through saveBackupRepository, which checks the
 * repository licence limit, resolves the transporter and any cloud container or bucket, builds a
 * new repository with fresh state and maintenance records, and saves all three. update and
 * rollback take an exclusive repository lock first and release it in finally. Every successful
 * save or rollback ends with reloadRepositorySchedulesOperation.run, so the maintenance schedules
 * follow what was stored. Every failure, checked or not, is rethrown wrapped in
 * BackupServiceException.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered under an explicit name. It uses gr, lockService, repositoryService,
 * jobService and alerter, which come from AbstractRepositoryOperation.
 */
@Component("ManageRepositoryOperation")
public class ManageRepositoryOperation extends AbstractRepositoryOperation {

    @Autowired
    private LicensingService licensingService;
    /**
     * Run after every successful save and after a rollback that had changes, so schedules follow
     * the persisted repository.
     */
    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

    /**
     * Per-instance monitor. Only the licence count check in saveBackupRepository holds it, so two
     * callers of the same bean never run that check at the same time; the later save is outside
     * it.
     */
    private final Object CREATE_LOCK = new Object();


    //
    // METHODS ----------------------------------------------------------------------------------------------------------
    //

    public BackupRepository open(OpenBackupRepositoryRequest request) throws BackupServiceException {
        // Opening (importing) a repository always enables deduplication and uses FAST compression,
        // whatever the request holds. Encryption is not read from the request but inferred from
        // the password: null or "" gives false, "secret" gives true. The new record starts in
        // IMPORT_PENDING.
        boolean emptyPassword = StringUtils.isEmpty(request.getEncryptionPassword());
        return saveBackupRepository(
                request,
                StateInfo.CHANGE_STATUS.IMPORT_PENDING,
                true,
                Storage.COMPRESSION.FAST,
                !emptyPassword,
                request.getDataStorageType()
        );
    }

    /**
     * Unlike open, every storage format choice (deduplication, compression, encryption) comes from
     * the request, and the record starts in CREATE_PENDING.
     */
    public BackupRepository create(CreateBackupRepositoryRequest request) throws BackupServiceException {
        return saveBackupRepository(
                request,
                StateInfo.CHANGE_STATUS.CREATE_PENDING,
                request.getDeduplication(),
                request.getCompression(),
                request.getEncryption(),
                request.getDataStorageType()
        );
    }

    /**
     * Applies an edit request to an existing repository under an exclusive lock. Most values go
     * into the "desired" fields. The actual fields are written directly only while a create or
     * import is pending, or through applyEditChanges in the other branch. The repository, its
     * maintenance info and its state info are then saved.
     */
    public BackupRepository update(UpdateBackupRepositoryRequest request) throws BackupServiceException {

        LockContainer lock = null;
        try {
            BackupRepository repository = gr.get(BackupRepository.class, request.getId());

            // An unknown id fails here with the "common.no.item" key before any lock is taken.
            ValidationUtils.assertNotNull(repository, "common.no.item");

            // The transporter is optional on update: a null id leaves transporterHost null, and
            // the desired transporter is cleared below. A given id that matches nothing fails the
            // assertion.
            TransporterHost transporterHost = request.getTransporterId() == null ? null : gr.get(TransporterHost.class, request.getTransporterId());

            if (request.getTransporterId() != null) {
                ValidationUtils.assertNotNull(transporterHost, "common.no.item");
            }

            // The null guard is needed because transporterHost may be null here, unlike in
            // saveBackupRepository, where it is asserted first.
            if (BackupRepository.TYPE.SAAS.equals(request.getType()) && transporterHost != null && transporterHost.getIsProxyTransporter()) {
                throw new FeatureNotSupportedException(
                        "Backup repository type " +
                                request.getType() +
                                " is not supported by direct connect transporter " +
                                transporterHost.getName());
            }

            // The lock is taken only after all lookups and validation, so a rejected request never
            // holds it. The owner text comes from the same message key that create uses.
            lock = lockBackupRepositoryOnlyExclusively(
                    repository,
                    toLockOwner(Lang.get("services.backup.repo.lock.create")),
                    true,
                    LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY
            );

            // Only desired values are set in this chain. They reach the actual fields only in the
            // branches further down.
            repository
                    .setNameDesired(request.getName())
                    .setDescriptionDesired(request.getDescription())
                    .setTypeDesired(request.getType())
                    .setPathDesired(request.getPath())
                    .setUsernameDesired(request.getUsername())
                    .setAdvancedMountOptionsDesired(request.getAdvancedMountOptions())
                    .setAutoSizeDesired(request.getAutoSize())
                    .setTransporterHostDesired(transporterHost)
                    .setEnforceExplicitFileSystemSyncDesired(request.getEnforceExplicitFileSystemSync())
                    .setRunUnderElevatedPrivilegesDesired(isRunUnderElevatedPrivileges(transporterHost, request));

            // updateAzureBlobInfo checks the type itself and does nothing for types other than
            // AZURE_BLOB, so it runs unconditionally ahead of the S3 and appliance branches.
            updateAzureBlobInfo(request, repository);
            if (BackupRepository.TYPE.isS3Compatible(request.getType())) {
                // updateS3Information chooses its case from repository.getType(), not from the
                // request type tested on this line.
                updateS3Information(request, repository);
            } else if (request.getType() == BackupRepository.TYPE.DEDUPLICATION_APPLIANCE) {
                updateDeduplicationApplianceInfo(request, repository);
            }

            // Storage sizes are taken only when auto-size is off or unset, or while creation is
            // pending. For example, autoSize=true on an already created repository leaves both
            // stored sizes as they were; autoSize=false with 500 sets desired and minimum size to
            // 500.
            if (request.getAutoSize() == null || !request.getAutoSize() || repository.getStateInfo().getChangeStatus().createIsPending()) {
                repository
                        .setStorageSizeDesired(request.getStorageSize())
                        .setMinStorageSizeDesired(request.getStorageSize());
            }

            // "$FAKE_PASSWORD$" stands for a password that was left unchanged
            if (!"$FAKE_PASSWORD$".equals(request.getPassword())) {
                repository.setPasswordDesired(request.getPassword());
            }

            // The actual name is set at once, whatever branch follows, unlike the other edited
            // fields.
            repository.setName(request.getName());

            MaintenanceInfo maintenanceInfo = request.getMaintenanceInfo();

            // Must run before the stored desired schedules are overwritten, because
            // fillMaintenanceInfo compares the request against them to decide which timestamps and
            // run attempts to reset.
            fillMaintenanceInfo(maintenanceInfo, repository.getMaintenanceInfo());

            // While creation or import is still pending, the actual fields are written directly
            // along with the desired ones, and the critical-change check below is skipped.
            if (repository.getStateInfo().getChangeStatus().createIsPending() || repository.getStateInfo().getChangeStatus().importIsPending()) {
                repository
                        .setDescription(request.getDescription())
                        .setDataStorageType(request.getDataStorageType())
                        .setPath(request.getPath())
                        .setUsername(request.getUsername())
                        .setAdvancedMountOptions(request.getAdvancedMountOptions())
                        .setTransporterHost(transporterHost)
                        .setPreventModification(request.getPreventModification());

                if (!"$FAKE_PASSWORD$".equals(request.getPassword())) {
                    repository.setPassword(request.getPassword());
                }

                // The same "$FAKE_PASSWORD$" sentinel also guards the encryption password, so an
                // unchanged password does not overwrite the stored one.
                if (!"$FAKE_PASSWORD$".equals(request.getEncryptionPassword())) {
                    repository
                            .setEncryptionPassword(request.getEncryptionPassword());
                }

                // Only a pending create may change the storage format (compression, deduplication,
                // encryption, chunk size, volume type).
                if (repository.getStateInfo().getChangeStatus().createIsPending()) {
                    repository
                            .setDataStorageType(request.getDataStorageType())
                            .setCompression(request.getCompression())
                            .setDeduplication(request.getDeduplication())
                            .setEncryption(request.getEncryption())
                            .setChunkSize(request.getChunkSize())
                            .setVolumeType(request.getVolumeType());
                } else {
                    // A pending import instead derives encryption from whether an encryption
                    // password was sent, as open does. An empty or null password turns it off.
                    repository
                            .setEncryption(!StringUtils.isEmpty(request.getEncryptionPassword()));
                }

            } else {
                // Critical changes move the repository to CHANGE_PENDING. They are applied at once
                // only when it is not attached; an attached repository keeps them as desired
                // values with that status. Non-critical changes are always applied at once.
                if (repository.areCriticalChanges()) {
                    repository.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);

                    if (!repository.getStateInfo().getAttached()) {
                        repository.applyEditChanges();
                    }
                } else {
                    repository.applyEditChanges();
                }
            }

            // Clearing the alert on every edit removes any earlier alert from the state record
            // that is saved below.
            repository.setUpdated(DatetimeUtils.getCurrentDatetime());
            repository.getStateInfo().setAlert(null);
            // The instance returned by gr.save is used from here on. Its maintenance and state
            // records are saved separately, as they are not saved by this call.
            repository = gr.save(repository);
            gr.save(repository.getMaintenanceInfo());
            gr.save(repository.getStateInfo());

            reloadRepositorySchedulesOperation.run(repository);
            return repository;

        } catch (Throwable t) {
            // Catching Throwable means validation failures, feature errors and runtime exceptions
            // all reach the caller as BackupServiceException.
            throw new BackupServiceException(t);
        } finally {
            // Reached even when lookup or validation failed before the lock was taken, in which
            // case lock is still null.
            lockService.unlock(lock);
        }
    }

    /**
     * For AZURE_BLOB only: resolves the container from the request and records its tenant id, read
     * through the reattached discovery item, as desired values. Azure repositories are forced to
     * INCREMENTAL_WITH_FULL_BACKUPS.
     */
    private void updateAzureBlobInfo(UpdateBackupRepositoryRequest request, BackupRepository repository) {

        if (request.getType() == BackupRepository.TYPE.AZURE_BLOB) {

            String msTenantId = null;

            AzureBlobContainer azureBlobContainer = request.getAzureBlobContainerId() == null ? null : gr.get(AzureBlobContainer.class, request.getAzureBlobContainerId());

            // A missing container id and an unknown one are handled the same way: the assertion in
            // the else branch fails with "common.no.item", so nothing below runs without a
            // container.
            if (azureBlobContainer != null) {
                msTenantId = gr.reattach(azureBlobContainer.getDiscoveryItem()).getTenantId();
            } else {
                ValidationUtils.assertNotNull(azureBlobContainer, "common.no.item");
            }

            repository.setContainerDesired(azureBlobContainer);
            repository.setMsTenantIdDesired(msTenantId);
            repository.setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        }
    }

    /**
     * Sets the desired bucket for the matching provider and forces INCREMENTAL_WITH_FULL_BACKUPS.
     * Here a null bucket id is accepted and clears the desired bucket, while a given id that
     * matches nothing fails. Any other type throws FeatureNotSupportedException.
     */
    private void updateS3Information(UpdateBackupRepositoryRequest request, BackupRepository repository) {
        switch (repository.getType()) {
            case AMAZON_S3:
                Bucket bucket = request.getBucketId() == null ? null : gr.get(Bucket.class, request.getBucketId());
                if (request.getBucketId() != null) {
                    ValidationUtils.assertNotNull(bucket, "common.no.item");
                }
                repository.setBucketDesired(bucket);
                repository.setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                break;
            case WASABI:
                WasabiBucket wasabiBucket = request.getWasabiBucketId() == null? null : gr.get(WasabiBucket.class, request.getWasabiBucketId());
                if (request.getWasabiBucketId() != null) {
                    ValidationUtils.assertNotNull(wasabiBucket, "common.no.item");
                }
                repository.setWasabiBucketDesired(wasabiBucket);
                repository.setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                break;
            case BACKBLAZE:
                BackblazeBucket bzb2Bucket = request.getBackblazeBucketId() == null ? null : gr.get(BackblazeBucket.class, request.getBackblazeBucketId());
                if (request.getBackblazeBucketId() != null) {
                    ValidationUtils.assertNotNull(bzb2Bucket, "common.no.item");
                }
                repository.setBackblazeBucketDesired(bzb2Bucket);
                repository.setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                break;
            case S3_COMPATIBLE:
                S3CompatibleBucket s3CompatibleBucket = request.getS3CompatibleBucketId() == null? null : gr.get(S3CompatibleBucket.class, request.getS3CompatibleBucketId());
                if (request.getS3CompatibleBucketId() != null) {
                    ValidationUtils.assertNotNull(s3CompatibleBucket, "common.no.item");
                }
                repository.setS3CompatibleBucketDesired(s3CompatibleBucket);
                repository.setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                break;
            default:
                throw new FeatureNotSupportedException(repository.getName() + " is not S3 Compatible");
        }
    }

    /**
     * Variant used when a repository is created or opened. The bucket is mandatory for every
     * provider: a null id leaves the bucket null and the assertion fails, unlike the update path.
     * The type is passed separately because the new repository has no type set yet.
     */
    private void updateS3RepositoryBucket(BackupRepository.TYPE repoType, OpenBackupRepositoryRequest request, BackupRepository repository) {
        switch (repoType) {
            case AMAZON_S3:
                Bucket bucket = request.getBucketId() == null ? null : gr.get(Bucket.class, request.getBucketId());
                ValidationUtils.assertNotNull(bucket, "common.no.item");
                repository.setBucketDesired(bucket);
                break;
            case WASABI:
                WasabiBucket wasabiBucket = request.getWasabiBucketId() == null? null : gr.get(WasabiBucket.class, request.getWasabiBucketId());
                ValidationUtils.assertNotNull(wasabiBucket, "common.no.item");
                repository.setWasabiBucketDesired(wasabiBucket);
                break;
            case BACKBLAZE:
                BackblazeBucket bzb2Bucket = request.getBackblazeBucketId() == null ? null : gr.get(BackblazeBucket.class, request.getBackblazeBucketId());
                ValidationUtils.assertNotNull(bzb2Bucket, "common.no.item");
                repository.setBackblazeBucketDesired(bzb2Bucket);
                break;
            case S3_COMPATIBLE:
                S3CompatibleBucket s3CompatibleBucket = request.getS3CompatibleBucketId() == null? null : gr.get(S3CompatibleBucket.class, request.getS3CompatibleBucketId());
                ValidationUtils.assertNotNull(s3CompatibleBucket, "common.no.item");
                repository.setS3CompatibleBucketDesired(s3CompatibleBucket);
                break;
            default:
                // The message uses the request name, since the new repository has no name at this
                // point.
                throw new FeatureNotSupportedException(request.getName() + " is not S3 Compatible");
        }
    }

    /**
     * The device type is always stored. HPE then takes its connection, server, identifier and
     * store name, while NEC_HYDRASTOR and DELL_EMC take only the immutability flag. For any other
     * device type, the earlier desired values of those fields stay as they were.
     */
    private void updateDeduplicationApplianceInfo(UpdateBackupRepositoryRequest request, BackupRepository repository) {
        repository.setDeviceTypeDesired(request.getDeviceType());
        if (request.getDeviceType() == BackupRepository.DEVICE_TYPE.HPE) {
            repository
                    .setConnectionTypeDesired(request.getConnectionType())
                    .setServerNameDesired(request.getServerName())
                    .setCofcIdentifierDesired(request.getCofcIdentifier())
                    .setCatalystStoreNameDesired(request.getCatalystStoreName());
        } else if (request.getDeviceType() == BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR || request.getDeviceType() == BackupRepository.DEVICE_TYPE.DELL_EMC) {
            repository.setBackupImmutabilitySupportDesired(request.isBackupImmutabilitySupport());
        }
    }

    /**
     * Rolls back pending changes under an exclusive lock and reloads schedules. It returns early,
     * with no rollback and no schedule reload, when the change status reports no changes.
     */
    public void rollback(BackupRepository repository) throws BackupServiceException {

        LockContainer lock = null;
        try {
            // The passed entity may come from another session, so it is reattached before it is
            // handed to the lock call.
            repository = gr.reattach(repository);

            lock = lockBackupRepositoryOnlyExclusively(
                    repository,
                    toLockOwner(Lang.get("services.backup.repo.lock.rollback")),
                    true,
                    LockingConstants.LOCK_REASON.ROLLBACK
            );

            // Reattached again once the lock is held, so the hasChanges check below works on the
            // entity after locking.
            repository = gr.reattach(repository);

            if (!repository.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }

            repositoryService.rollback(repository);

            reloadRepositorySchedulesOperation.run(repository);

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {

            lockService.unlock(lock);
        }
    }

    /**
     * Shared by open and create. It always builds a new repository and never looks for an existing
     * one. The dataStorageType argument can be replaced for Azure and S3-type repositories.
     * Licence, transporter and container or bucket checks all run before anything is saved.
     */
    private BackupRepository saveBackupRepository(
            OpenBackupRepositoryRequest request,
            StateInfo.CHANGE_STATUS changeStatus,
            boolean deduplication,
            Storage.COMPRESSION compression,
            boolean encryption,
            BackupRepository.DATA_STORAGE_TYPE dataStorageType
    ) throws BackupServiceException {

        try {
            // The current repository count is passed to the licence service, which throws when no
            // more repositories are allowed. With SYS_MAX_REPO_COUNT at 5 and 5 existing
            // repositories, the request is expected to fail here.
            synchronized (CREATE_LOCK) {
                licensingService.assertCanAddMore(
                        LicensingConstants.PROPERTY.SYS_MAX_REPO_COUNT,
                        gr.getInstanceCount(BackupRepository.class)
                );
            }

            TransporterHost transporterHost = request.getTransporterId() == null ? null : gr.get(TransporterHost.class, request.getTransporterId());
            // Unlike update, a transporter is required: a null id gives a null host and the
            // assertion fails. That is why the SAAS check below needs no null guard.
            ValidationUtils.assertNotNull(transporterHost, "common.no.item");
            if (BackupRepository.TYPE.SAAS.equals(request.getType()) && transporterHost.getIsProxyTransporter()) {
                throw new FeatureNotSupportedException(
                        "Backup repository type " +
                                request.getType() +
                                " is not supported by direct connect transporter " +
                                transporterHost.getName());
            }

            BackupRepository repository = new BackupRepository();

            AzureBlobContainer azureBlobContainer = null;
            String msTenantId = null;
            BackupRepository.AZURE_BLOB_TYPE azureBlobType = null;
            // Cloud targets always store data as INCREMENTAL_WITH_FULL_BACKUPS, overriding the
            // value the caller passed. For Azure, the container lookup and tenant id work as in
            // updateAzureBlobInfo.
            if (request.getType() == BackupRepository.TYPE.AZURE_BLOB) {
                azureBlobContainer = request.getAzureBlobContainerId() == null ? null : gr.get(AzureBlobContainer.class, request.getAzureBlobContainerId());
                if (azureBlobContainer != null) {
                    msTenantId = gr.reattach(azureBlobContainer.getDiscoveryItem()).getTenantId();
                } else {
                    ValidationUtils.assertNotNull(azureBlobContainer, "common.no.item");
                }
                azureBlobType = request.getAzureBlobType();
                dataStorageType = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
            } else if (BackupRepository.TYPE.isS3Compatible(request.getType())) {
                updateS3RepositoryBucket(request.getType(), request, repository);
                dataStorageType = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
            }

            // Every device-specific field is copied whatever the device type, unlike
            // updateDeduplicationApplianceInfo, which filters by device. Fields that do not apply
            // stay as the request sent them, usually null.
            repository
                    .setNameDesired(request.getName())
                    .setDataStorageType(dataStorageType)
                    .setDescriptionDesired(request.getDescription())
                    .setTypeDesired(request.getType())
                    .setPathDesired(request.getPath())
                    .setUsernameDesired(request.getUsername())
                    .setPasswordDesired(request.getPassword())
                    .setAdvancedMountOptionsDesired(request.getAdvancedMountOptions())
                    .setStorageSizeDesired(request.getStorageSize())
                    .setMinStorageSizeDesired(request.getStorageSize())
                    .setChunkSize(request.getChunkSize())
                    .setVolumeType(request.getVolumeType())
                    .setAutoSizeDesired(request.getAutoSize())
                    .setTransporterHostDesired(transporterHost)
                    .setDeduplication(deduplication)
                    .setCompression(compression)
                    .setEncryption(encryption)
                    .setEncryptionPassword(request.getEncryptionPassword())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setPreventModification(request.getPreventModification())
                    .setContainerDesired(azureBlobContainer)
                    .setMsTenantIdDesired(msTenantId)
                    .setDeviceTypeDesired(request.getDeviceType())
                    .setConnectionTypeDesired(request.getConnectionType())
                    .setServerNameDesired(request.getServerName())
                    .setCofcIdentifierDesired(request.getCofcIdentifier())
                    .setCatalystStoreNameDesired(request.getCatalystStoreName())
                    .setEnforceExplicitFileSystemSyncDesired(request.getEnforceExplicitFileSystemSync())
                    .setRunUnderElevatedPrivilegesDesired(isRunUnderElevatedPrivileges(transporterHost, request))
                    .setBackupImmutabilitySupportDesired(request.isBackupImmutabilitySupport())
                    .setRepositoryType(request.getRepositoryType())
                    .setAzureBlobTypeDesired(azureBlobType);

            // A fresh state: not attached, consistent, licensed, progress 0, no alert, no
            // interrupted maintenance or space reclaim, zero attach retries, and no federated
            // state, with the reason set to USER.
            StateInfo stateInfo = new StateInfo()
                    .setChangeStatus(changeStatus)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setAttached(false)
                    .setConsistent(true)
                    .setLicensed(true)
                    .setProgress(0)
                    .setAlert(null)
                    .setInterruptSpaceReclaim(false)
                    .setSpaceReclaimInterrupted(false)
                    .setMaintenanceInterrupted(false)
                    .setAttachRetryCount(0)
                    .setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
                    .setFederatedRepositoryStateReason(StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);

            repository.setStateInfo(stateInfo);

            MaintenanceInfo maintenanceInfo = request.getMaintenanceInfo();

            BackupRepositoryMaintenanceInfo repositoryMaintenanceInfo = new BackupRepositoryMaintenanceInfo();

            // A new maintenance record has no stored schedules, so every "old schedule is null"
            // branch in fillMaintenanceInfo fires, and the last-updated timestamps are set or
            // cleared from the request's use flags.
            fillMaintenanceInfo(maintenanceInfo, repositoryMaintenanceInfo);
            repository.setMaintenanceInfo(repositoryMaintenanceInfo);

            // applyEditChanges runs before the first save, so the new record is saved after that
            // step rather than with only its desired values. The change status passed in is still
            // kept.
            repository.applyEditChanges();
            repository = gr.save(repository);

            gr.save(repository.getMaintenanceInfo());
            gr.save(repository.getStateInfo());

            // The info message is emitted only after all three records are saved.
            alerter.l7info(
                    Options.prefixedBy(repository),
                    "services.backup.repo.attribute.save"
            );

            reloadRepositorySchedulesOperation.run(repository);

            return repository;

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Copies the request's maintenance settings into the desired fields of the repository
     * maintenance record. For each schedule it first compares the request with the stored desired
     * values, to decide which last-updated timestamps to refresh and which last run attempts to
     * clear. It reads the stored values before the chain below overwrites them.
     */
    private void fillMaintenanceInfo(MaintenanceInfo maintenanceInfo, BackupRepositoryMaintenanceInfo repositoryMaintenanceInfo) {

        // Without the verify licence, the stored verification flag becomes false and the schedule
        // null, whatever the request asks. The change check below still uses the request values.
        boolean canVerify = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, false);

        Schedule newSchedule = maintenanceInfo.getSelfHealSchedule();
        Schedule oldSchedule = repositoryMaintenanceInfo.getSelfHealScheduleDesired();
        // A schedule counts as changed when its use flag differs from the stored one, or when an
        // old schedule exists and differs from the new one. A null stored flag never equals
        // Boolean.valueOf, so it always counts as changed. For example, stored true with S1 and
        // requested true with S2 gives changed = true.
        boolean isSelfHealScheduleChanged =
                !Boolean.valueOf(maintenanceInfo.isUseSelfHealSchedule()).equals(repositoryMaintenanceInfo.getUseSelfHealScheduleDesired()) ||
                        oldSchedule != null && !oldSchedule.equals(newSchedule);
        // Equivalent to oldSchedule == null or changed. On change, the timestamp becomes now if
        // the schedule is in use, otherwise null. With a null old schedule it is reset each time,
        // even if nothing changed.
        if (oldSchedule != null && isSelfHealScheduleChanged || oldSchedule == null) {
            repositoryMaintenanceInfo.setLastUpdatedScheduledSelfHeal(maintenanceInfo.isUseSelfHealSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
        }

        newSchedule = maintenanceInfo.getVerificationSchedule();
        oldSchedule = repositoryMaintenanceInfo.getVerificationScheduleDesired();
        boolean isVerificationScheduleChanged =
                !Boolean.valueOf(maintenanceInfo.isUseVerificationSchedule()).equals(repositoryMaintenanceInfo.getUseVerificationScheduleDesired()) ||
                        oldSchedule != null && !oldSchedule.equals(newSchedule);
        if (oldSchedule != null && isVerificationScheduleChanged || oldSchedule == null) {
            repositoryMaintenanceInfo.setLastUpdatedVerificationSchedule(maintenanceInfo.isUseVerificationSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
        }

        newSchedule = maintenanceInfo.getConsolidationSchedule();
        oldSchedule = repositoryMaintenanceInfo.getConsolidationScheduleDesired();
        boolean isConsolidationScheduleChanged =
                !Boolean.valueOf(maintenanceInfo.isUseConsolidationSchedule()).equals(repositoryMaintenanceInfo.getUseConsolidationScheduleDesired()) ||
                        oldSchedule != null && !oldSchedule.equals(newSchedule);
        if (oldSchedule != null && isConsolidationScheduleChanged || oldSchedule == null) {
            repositoryMaintenanceInfo.setLastUpdatedScheduledConsolidation(maintenanceInfo.isUseConsolidationSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
        }

        newSchedule = maintenanceInfo.getDetachSchedule();
        oldSchedule = repositoryMaintenanceInfo.getDetachScheduleDesired();
        boolean isDetachScheduleChanged =
                !Boolean.valueOf(maintenanceInfo.isUseDetachSchedule()).equals(repositoryMaintenanceInfo.getUseDetachScheduleDesired()) ||
                        oldSchedule != null && !oldSchedule.equals(newSchedule);

        // the attach schedule is only used together with the detach schedule
        newSchedule = maintenanceInfo.getAttachSchedule();
        oldSchedule = repositoryMaintenanceInfo.getAttachScheduleDesired();
        // Like the detach check, this compares the detach use flag, then the stored attach
        // schedule against the requested one.
        boolean isAttachScheduleChanged =
                !Boolean.valueOf(maintenanceInfo.isUseDetachSchedule()).equals(repositoryMaintenanceInfo.getUseDetachScheduleDesired()) ||
                        oldSchedule != null && !oldSchedule.equals(newSchedule);

        // A schedule is kept only while its use flag is on; otherwise the desired schedule is set
        // to null. The attach schedule is stored or dropped with the detach flag.
        repositoryMaintenanceInfo
                .setSelfHealDesired(maintenanceInfo.isSelfHeal())
                .setUseSelfHealScheduleDesired(maintenanceInfo.isUseSelfHealSchedule())
                .setSelfHealScheduleDesired(maintenanceInfo.isUseSelfHealSchedule() ? maintenanceInfo.getSelfHealSchedule() : null)
                .setSelfHealOverrideJobsDesired(maintenanceInfo.isSelfHealOverrideJobs())
                .setUseVerificationScheduleDesired(canVerify && maintenanceInfo.isUseVerificationSchedule())
                .setVerificationScheduleDesired(canVerify && maintenanceInfo.isUseVerificationSchedule() ? maintenanceInfo.getVerificationSchedule() : null)
                .setVerificationOverrideJobsDesired(maintenanceInfo.isVerificationOverrideJobs())
                .setUseConsolidationScheduleDesired(maintenanceInfo.isUseConsolidationSchedule())
                .setConsolidationScheduleDesired(maintenanceInfo.isUseConsolidationSchedule() ? maintenanceInfo.getConsolidationSchedule() : null)
                .setConsolidationOverrideJobsDesired(maintenanceInfo.isConsolidationOverrideJobs())
                .setUseDetachScheduleDesired(maintenanceInfo.isUseDetachSchedule())
                .setDetachScheduleDesired(maintenanceInfo.isUseDetachSchedule() ? maintenanceInfo.getDetachSchedule() : null)
                .setAttachScheduleDesired(maintenanceInfo.isUseDetachSchedule() ? maintenanceInfo.getAttachSchedule() : null)
                .setDeleteAndRecreateOnAttachDesired(maintenanceInfo.isDeleteAndRecreateOnAttach());

        // Clearing the last run attempt for each changed schedule is done after the new desired
        // values are set. Only schedules found changed above lose their attempt record.
        if (isSelfHealScheduleChanged) {
            repositoryMaintenanceInfo.setLastScheduledSelfHealRunAttempt(null);
        }
        if (isVerificationScheduleChanged) {
            repositoryMaintenanceInfo.setLastScheduledVerificationRunAttempt(null);
        }
        if (isConsolidationScheduleChanged) {
            repositoryMaintenanceInfo.setLastScheduledConsolidationRunAttempt(null);
        }
        if (isDetachScheduleChanged) {
            repositoryMaintenanceInfo.setLastScheduledDetachRunAttempt(null);
        }
        if (isAttachScheduleChanged) {
            repositoryMaintenanceInfo.setLastScheduledAttachRunAttempt(null);
        }

    }

    /**
     * True only when every condition holds: the flag was requested, the repository is LOCAL, the
     * request data storage type is INCREMENTAL_WITH_FULL_BACKUPS, and the transporter reports
     * FreeBSD runtime info. A null flag, a null transporter or missing runtime info gives false,
     * so for example a LOCAL request on a host without runtime info stores false.
     */
    private boolean isRunUnderElevatedPrivileges(TransporterHost transporterHost, OpenBackupRepositoryRequest request) {
        return request.getRunUnderElevatedPrivileges() != null &&
                request.getRunUnderElevatedPrivileges() &&
                BackupRepository.TYPE.LOCAL.equals(request.getType()) &&
                BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(request.getDataStorageType()) &&
                transporterHost != null &&
                transporterHost.getRuntimeInfo()!= null &&
                transporterHost.getRuntimeInfo().isFreeBsd();
    }

    /**
     * Asks the job service, with the ALL filter, which jobs depend on the given repository ids,
     * and wraps the blocking jobs in the response together with null and true.
     */
    public OperationCheckResponse getDependentJobs(List<String> repositoryVidList) throws JobServiceException {
        GetDependentJobsResponse response = jobService.getDependentJobs(
                GetDependentJobsRequest.create(
                        repositoryVidList,
                        Job.FILTER_TYPE.ALL
                )
        );

        return new OperationCheckResponse(
                response.getBlockingJobs(),
                null,
                true
        );
    }
}
