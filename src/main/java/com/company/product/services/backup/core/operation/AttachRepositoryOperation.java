/*
 * Attaches a backup repository, for a request or on a schedule, by choosing a create, attach or
 * import path from its change status. It records the outcome as repository state, events and
 * alarms. run is the entry point: it can take an exclusive lock, hands off to doAttachRepository,
 * and on failure raises an alarm or repository alert and marks the repository inaccessible.
 * runScheduledAttach checks maintenance settings, stops dependent processes and may reset and
 * destroy the repository in doRecreateAndAttach before calling run with a schedule initiator.
 * Amazon EBS repositories also have volumes mounted, created or resized on the desired transporter
 * host, through requests built by the construct helpers.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.event.AzureBackupRepositoryHasPageBlobTypeAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryAttachedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryAttachingFinishEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemoveFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.DuplicateRepositoryException;
import com.company.product.services.backup.core.operations.AttachDetachOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.TYPE;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo.CHANGE_STATUS;
import com.company.product.services.backup.repository.model.StateInfo.DETACH_REASON;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.backup.volume.call.CreateRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.FixOldRepositoryRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.IsMountedRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest.ERROR_TARGET;
import com.company.product.services.core.request.AbstractRequest.INITIATOR;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.RemoveBackupObjectsFromJobsResponse;
import com.company.product.services.transporter.management.LinuxTransporterManagementService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.model.Ec2Exception;

/**
 * Uses fields inherited from AbstractRepositoryDiscoveryOperation, such as repositoryService,
 * backupDiscoveryService, volumeManagerService, lockService and alerter, for every step; only the
 * four fields below are declared here.
 */
@Component("AttachRepositoryOperation")
public class AttachRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    /**
     * Run after a scheduled delete-and-recreate, so the reset repository's schedules are reloaded
     * before it is attached again.
     */
    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

    /**
     * Called only for Amazon EBS repositories after a successful attach, with the 60–90 span of
     * the progress listener.
     */
    @Autowired
    private AutoResizeRepositoryOperation autoResizeRepositoryOperation;

    /**
     * Changes the boot configuration of the desired transporter host before new EBS volumes are
     * created.
     */
    @Autowired
    private LinuxTransporterManagementService linuxTransporterManagementService;

    /**
     * Supplies the SSH connection info of the transporter host for that boot configuration change.
     */
    @Autowired
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

    /**
     * Every failure leaves as a BackupServiceException, with one exception: if the request allows
     * skipping on lock failure and the lock or the operation registration could not be had, it
     * returns quietly. The finally block also runs on that quiet return, so the federated update,
     * finish event and unlock (possibly of a null lock) are reached on every path.
     */
    public void run(AttachBackupRepositoryRequest request) throws BackupServiceException {
        LockContainer lock = null;
        BackupRepository br = gr.reattach(request.getBr());
        boolean silent = request.isSilent();
        ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
        INITIATOR initiator = request.getInitiator();
        // Read before locking so the catch block has a change status for choosing the alert title
        // even when locking or a later step fails.
        CHANGE_STATUS changeStatus = br.getStateInfo().getChangeStatus();
        try {
            alerter.l7info(
                "services.backup.repo.attach.start",
                request.getInitiator(),
                silent,
                changeStatus,
                String.valueOf(br)
            );
            // With skipLocking the lock stays null, which later also keeps a failure from marking
            // the repository inaccessible.
            if (!request.isSkipLocking()) {
                lock = lockExclusively(
                    br,
                    toLockOwner(Lang.get("services.backup.repo.lock.attach")),
                    LOCK_REASON.ATTACH
                );
            }
            // Reattached a second time once the lock is taken, and the change status is read again
            // from that result, so the attach works from values read under the lock.
            br = gr.reattach(br);

            changeStatus = br.getStateInfo().getChangeStatus();
            doAttachRepository(br, changeStatus, silent, initiator, preferredErrorTarget);
        } catch (Throwable t) {

            // A DuplicateOperationException counts as failing to register; it allows the quiet
            // return and keeps the repository state untouched below.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            // cannotLock needs both a LockServiceException and no granted lock; a lock exception
            // raised after the lock was granted is treated as an ordinary failure.
            boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // Example: silent is false but doAttachRepository threw its silent
                // BackupServiceException for a non-OK repository result, so keepSilence is true.
                // The alarm is then transient, and no repository alert is attached unless the
                // preferred error target is an alarm.
                boolean keepSilence = silent || (t instanceof BackupServiceException && ((BackupServiceException) t).isSilent());
                AbstractEvent alarm = getAlarmError(br, t, keepSilence);
                // An alarm target raises the alarm even when keepSilence is set; otherwise a
                // non-silent failure becomes an Alert on the repository whose title depends on the
                // change status.
                if (preferredErrorTarget.isAlarm()) {
                    alerter.alarmError(SOURCE.BACKUP, alarm);
                } else if (!keepSilence) {
                    String title;
                    // Create and recreate share a title, as they share the create path in
                    // doAttachRepository; change and none get different titles here although both
                    // take the attach path there.
                    switch (changeStatus) {
                        case CREATE_PENDING:
                        case RECREATE_PENDING:
                            title = "services.backup.alert.title1";
                            break;
                        case CHANGE_PENDING:
                            title = "services.backup.alert.title2";
                            break;
                        case IMPORT_PENDING:
                            title = "services.backup.alert.title4";
                            break;
                        case NONE:
                            title = "services.backup.alert.title3";
                            break;
                        default:
                            // Thrown inside the inner try, so an unknown status is only logged and
                            // the original failure is still rethrown below.
                            throw new FeatureNotSupportedException("unsupported status " + changeStatus);
                    }
                    repositoryService.attachAlert(
                        br,
                        new Alert(
                            0L,
                            Lang.get(title),
                            alarm.getDescription()
                        )
                    );
                }
            } catch (Exception e) {
                alerter.error(e);
            }
            // Only failures that got a lock container and were not a duplicate registration set
            // the repository, and the master's copy for allocated repositories, to INACCESSIBLE;
            // errors from that update are logged, not thrown.
            if (lock != null && !cannotRegister) {
                try {
                    UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(
                        br,
                        STATE.INACCESSIBLE
                    );
                    repositoryService.updateRepositoryState(stateRequest);
                    if (br.isAllocatedRepository()) {
                        repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
                    }
                } catch (RepositoryServiceException e) {
                    alerter.error(e);
                }
            }
            // Wraps every throwable, including one that is already a BackupServiceException, in a
            // new BackupServiceException.
            throw new BackupServiceException(t);
        } finally {
            // Federated members get their federated repository state updated on every outcome,
            // before the finish event is sent and the lock is released.
            if (br.isFederatedRepositoryMember()) {
                updateFederatedRepositoryState(br);
            }
            alerter.eventInfo(SOURCE.BACKUP, new BackupRepositoryAttachingFinishEvent(br));
            lockService.unlock(lock);
        }
    }

    /**
     * Builds the failure event from the root cause: a DuplicateRepositoryException yields
     * EventError64 naming the existing repository, anything else EventError63 with a message. For
     * an EC2 InvalidParameterValue error the top-level throwable's message is used instead of
     * Utils.getDescription. The event is marked transient when keepSilence is true.
     */
    private AbstractEvent getAlarmError(BackupRepository br, Throwable t, boolean keepSilence) {
        Throwable rootCause = Utils.getRootCause(t);
        String typeName = Lang.get("common.type.br");
        AbstractEvent alarm;
        if (rootCause instanceof DuplicateRepositoryException) {
            alarm = new EventError64(
                br,
                typeName,
                ((DuplicateRepositoryException) rootCause).getExistingRepository()
            );
        } else {
            String errorMessage;
            if (rootCause instanceof Ec2Exception
                && ((Ec2Exception) rootCause).awsErrorDetails().errorCode().equals("InvalidParameterValue")) {
                errorMessage = t.getMessage();
            } else {
                errorMessage = Utils.getDescription(t);
            }
            alarm = new EventError63(br, typeName, errorMessage);
        }
        alarm.setTransient(keepSilence);
        return alarm;
    }

    // attach repository by schedule
    public void runScheduledAttach(BackupRepository br) throws BackupServiceException {
        // Every failure leaves as a BackupServiceException; one already thrown by
        // doRecreateAndAttach is wrapped once more by the Throwable catch.
        try {
            br = gr.reattach(br);

            // Repositories still waiting to be created or imported make the scheduled attach
            // return without any action.
            if (br.getStateInfo().getChangeStatus().createIsPending() || br.getStateInfo().getChangeStatus().importIsPending())
                return;

            BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();
            // The schedule acts only when the detach schedule is desired; otherwise it logs a
            // warning with the repository name and returns.
            final boolean isEnabled = maintenanceInfo.getUseDetachScheduleDesired();
            if (!isEnabled) {
                alerter.l7warn("services.backup.no.schedule", br.getName());
                return;
            }

            // If dependent processes could not all be stopped, the busy exception becomes an
            // EventError96 warning alarm for the attach action and is then rethrown wrapped.
            if (!stopAllDependentProcesses(br, INITIATOR.SCHEDULE, BackupService.REPO_ACTION.ATTACH))
                throw new BackupRepositoryBusyException();

            // The delete-and-recreate setting decides whether the repository is reset and its
            // storage destroyed before attaching.
            doRecreateAndAttach(br, maintenanceInfo.getDeleteAndRecreateOnAttachDesired());
        } catch (BackupRepositoryBusyException e) {
            alerter.alarmWarning(
                SOURCE.BACKUP,
                new EventError96(br, BackupService.REPO_ACTION.ATTACH)
            );
            throw new BackupServiceException(e);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Moves the repository from UPDATING through attribute and transporter refresh, an optional
     * automatic detach, and the create, attach or import call chosen by status, ending OK and
     * attached with reason USER. A non-OK result sets the error state and throws a silent
     * exception, so run handles it quietly. For allocated repositories each state change is
     * mirrored onto the master tenant's repository.
     */
    private void doAttachRepository(
        BackupRepository br,
        CHANGE_STATUS changeStatus,
        boolean silent,
        INITIATOR initiator,
        ERROR_TARGET preferredErrorTarget
    ) throws BackupServiceException, RepositoryServiceException, BackupDiscoveryServiceException, DuplicateOperationException {
        Operation operation = null;
        try {
            Boolean attached = br.getStateInfo().getAttached();

            // Fast path: an attached repository in an OK state with no critical changes is only
            // marked OK again (mirrored to the master when allocated). The method returns before
            // any operation is registered, so operation is still null in the finally block.
            if (attached &&
                !br.areCriticalChanges() &&
                br.getState().isOk()
            ) {
                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATE.OK));
                if (br.isAllocatedRepository()) {
                    repositoryService.updateMasterRepositoryState(
                        br.getMasterTenantVid(),
                        new UpdateRepositoryStateRequest(br, STATE.OK, br.getStateInfo().getAttached())
                    );
                }
                return;
            }

            // With silent set, no started event is passed to the progress listener.
            final ProgressListener pl = getProgressListener(
                silent ? null : new BackupRepositoryUpdateStartedEvent(br),
                br,
                PlatformEventConstants.TYPE.EVENT,
                null
            );
            operation = new AttachDetachOperation(
                Lang.get("services.backup.operation.attach", br.getName()),
                pl
            );
            // Registration is keyed by the repository's inventory vid; run treats a
            // DuplicateOperationException as failing to register and then leaves the repository
            // state alone.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);

            UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, STATUS.UPDATING);

            repositoryService.updateRepositoryState(stateRequest);
            if (br.isAllocatedRepository()) {
                repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
            }

            // Settings are pushed on every attach that passes the fast path, before the create,
            // attach or import call.
            updateRepositoryAttributes(br);

            refreshTransporterInfo(br, initiator);

            // A repository that is attached but has pending critical changes is detached first and
            // recorded as detached with reason AUTO, so the following call works on a detached
            // repository.
            if (br.getStateInfo().getChangeStatus().hasChanges() && br.getStateInfo().getAttached() &&
                br.areCriticalChanges()) {
                backupDiscoveryService.detach(br);

                UpdateRepositoryStateRequest repositoryStateRequest = new UpdateRepositoryStateRequest(
                    br,
                    false,
                    DETACH_REASON.AUTO
                );
                repositoryService.updateRepositoryState(repositoryStateRequest);
                if (br.isAllocatedRepository()) {
                    repositoryService.updateMasterRepositoryState(
                        br.getMasterTenantVid(),
                        repositoryStateRequest
                    );
                }
            }

            // Attach
            RepositoryCallResponse response;
            // CREATE_PENDING and RECREATE_PENDING create, CHANGE_PENDING and NONE attach, and
            // IMPORT_PENDING imports; the status is the one run read after locking, not read again
            // here.
            switch (changeStatus) {
                case CREATE_PENDING:
                case RECREATE_PENDING:
                    response = createRepository(br, pl);
                    break;
                case CHANGE_PENDING:
                case NONE:
                    response = attachRepository(br, pl, operation, initiator);
                    break;
                case IMPORT_PENDING:
                    response = importRepository(br, pl);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported status " + changeStatus);
            }

            // Reported after the path-specific calls, which only use spans below 100 of the same
            // listener.
            pl.report(100);

            // Called with the raw response before its result is checked, whatever that result is.
            handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);

            // Example: importing an EBS repository whose volume does not mount returns
            // REPO_NOT_EXIST, so the error state is set and a silent exception carrying the
            // result's string form is thrown.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                updateRepositoryStateOnError(br, response);
                throw new BackupServiceException(String.valueOf(response.getResult())).setSilent(true);
            }

            // Azure page-blob repositories still attach, but they also raise a warning alarm.
            if (br.isAzurePageBlobRepository()) {
                alerter.alarmWarning(
                    SOURCE.BACKUP,
                    new AzureBackupRepositoryHasPageBlobTypeAlarm(br)
                );
            }

            // Marks the repository OK and attached with detach reason USER.
            UpdateRepositoryStateRequest repoStateRequest = new UpdateRepositoryStateRequest(
                br,
                STATE.OK,
                true,
                DETACH_REASON.USER
            );
            repositoryService.updateRepositoryState(repoStateRequest);
            if (br.isAllocatedRepository()) {
                repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), repoStateRequest);
            }

            // The attached event carries the registered operation's duration in seconds and is
            // transient for silent requests.
            alerter.eventInfo(
                SOURCE.BACKUP,
                new BackupRepositoryAttachedEvent(br, operation.getDurationSeconds())
                    .setTransient(silent)
            );
        } finally {
            operationService.unregister(operation); //always unregister operation for repository
        }
    }

    /**
     * Copies four system settings into the repository attributes. Only the CA certificate flag has
     * a default (false); the three integers are passed as read. Units follow the setter names:
     * upload chunk in MB, download chunk in KB, retry delay in seconds.
     */
    private void updateRepositoryAttributes(BackupRepository br) throws RepositoryServiceException {
        final Integer s3UploadChunkSize = settingsService.getIntegerValue("system.repository.s3.upload.chunk");
        final Integer s3DownloadChunkSize = settingsService.getIntegerValue("system.repository.s3.download.chunk");
        final Integer s3MinRetryDelay = settingsService.getIntegerValue("system.repository.s3.min.retry.delay");
        final Boolean s3UseCaCertificate = settingsService.getBooleanValue("system.repository.s3.use.ca.certificate", false);
        UpdateRepositoryAttributeRequest request = new UpdateRepositoryAttributeRequest()
            .setBackupRepository(br)
            .setS3UploadChunkSizeInMb(s3UploadChunkSize)
            .setS3DownloadChunkSizeInKb(s3DownloadChunkSize)
            .setS3MinRetryDelayInSecond(s3MinRetryDelay)
            .setS3UseCaCertificate(s3UseCaCertificate);
        repositoryService.updateRepositoryAttributes(request);
    }

    /**
     * Progress is split as follows: the first attach gets 0–40, one retry gets 40–60 when
     * handleSpecialRepositoryResponse returns true, then 60 is reported, and for EBS the resize
     * gets 60–90. For a successful EBS attach the returned response comes from discoverRefresh
     * after the resize, not from the attach.
     */
    private RepositoryCallResponse attachRepository(
        BackupRepository br,
        ProgressListener progressListener,
        Operation operation,
        INITIATOR initiator
    ) throws
        BackupDiscoveryServiceException,
        BackupServiceException {
        // attach repository
        RepositoryCallResponse response = backupDiscoveryService.attach(br, progressListener.withSpan(0, 40));
        // Only one retry is made, and its response replaces the first whatever its result.
        if (handleSpecialRepositoryResponse(br, response, operation, true, initiator)) {
            response = backupDiscoveryService.attach(br, progressListener.withSpan(40, 60));
        }

        progressListener.report(60);

        boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);
        // Uses the desired type, so the check follows the type the repository is being set to.
        if (isOk && br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
            // auto resize
            AutoResizeRepositoryRequest request = (AutoResizeRepositoryRequest) new AutoResizeRepositoryRequest()
                .setBackupRepository(br)
                .setProgressListener(progressListener.withSpan(60, 90))
                .setInitiator(initiator);
            autoResizeRepositoryOperation.run(request);

            response = backupDiscoveryService.discoverRefresh(br);
        }
        return response;
    }

    /**
     * Each listed non-EBS type is opened directly through the discovery service; EBS goes through
     * importEc2Repository, and any other type throws FeatureNotSupportedException.
     */
    private RepositoryCallResponse importRepository(BackupRepository br, ProgressListener progressListener) throws
        BackupDiscoveryServiceException,
        BackupServiceException {
        RepositoryCallResponse response;
        TYPE type = br.getTypeDesired();
        switch (type) {
            case SHARE:
            case LOCAL:
            case NFS_SHARE:
            case AMAZON_S3:
            case SAAS:
            case DEDUPLICATION_APPLIANCE:
            case WASABI:
            case AZURE_BLOB:
            case BACKBLAZE:
            case S3_COMPATIBLE:
                response = backupDiscoveryService.open(br, progressListener);
                break;
            case AMAZON_EBS:
                response = importEc2Repository(br, progressListener);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository type " + type);
        }
        return response;
    }

    /**
     * Non-EBS types and recreated EBS repositories go straight to the discovery create call; only
     * a first-time EBS create builds new volumes through createEc2Repository. Unknown types throw
     * FeatureNotSupportedException.
     */
    private RepositoryCallResponse createRepository(BackupRepository br, ProgressListener progressListener) throws
        BackupDiscoveryServiceException,
        BackupServiceException {
        RepositoryCallResponse response;
        TYPE type = br.getTypeDesired();
        switch (type) {
            case SHARE:
            case LOCAL:
            case NFS_SHARE:
            case AMAZON_S3:
            case SAAS:
            case DEDUPLICATION_APPLIANCE:
            case WASABI:
            case AZURE_BLOB:
            case BACKBLAZE:
            case S3_COMPATIBLE:
                response = backupDiscoveryService.create(br, progressListener);
                break;
            case AMAZON_EBS:
                // Reads the repository's current change status rather than the status
                // doAttachRepository switched on.
                if (br.getStateInfo().getChangeStatus() == CHANGE_STATUS.RECREATE_PENDING) {
                    response = backupDiscoveryService.create(br, progressListener);
                } else {
                    response = createEc2Repository(br, progressListener);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository type " + type);
        }
        return response;
    }

    /**
     * Tries to mount the existing volumes and checks the mount; no mount gives a REPO_NOT_EXIST
     * response instead of an exception. When mounted, the volume manager handles the
     * old-repository request, the volume's external capacity, chunk size and type are stored on
     * the repository, and the repository is opened. Every throwable is wrapped in
     * BackupServiceException.
     */
    private RepositoryCallResponse importEc2Repository(BackupRepository br, ProgressListener pl) throws
        BackupServiceException {
        try {
            MountRequest mountRequest = constructMountRequest(br);
            volumeManagerService.tryToMount(mountRequest);
            IsMountedRequest mountCheckRequest = constructIsMountedRequest(br);
            boolean mounted = volumeManagerService.isMounted(mountCheckRequest);

            RepositoryCallResponse response;
            if (!mounted) {
                response = new RepositoryCallResponse(REPOSITORY_RESULT.REPO_NOT_EXIST, false);
            } else {
                FixOldRepositoryRequest fixOldRepositoryRequest = constructFixOldRepositoryRequest(br);
                volumeManagerService.fixOldRepository(fixOldRepositoryRequest);
                GetVolumeInfoRequest request = constructGetVolumeInfoRequest(br);
                GetVolumeInfoResponse volumeInfo = volumeManagerService.getVolumeInfo(request);
                repositoryService.setVolumeInfo(br, volumeInfo.getExternalCapacity(), volumeInfo.getExternalChunkSize(), volumeInfo.getVolumeType());
                // The repository is passed through gr.reattach after setVolumeInfo and before it
                // is opened.
                response = backupDiscoveryService.open(gr.reattach(br), pl);
            }
            return response;
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Works opposite to the import: a successful mount means a repository already exists and gives
     * REPO_EXIST. Otherwise the transporter host's boot configuration is changed, volumes are
     * created (progress 0–70) and the discovery create runs (70–100).
     */
    private RepositoryCallResponse createEc2Repository(BackupRepository br, ProgressListener pl) throws
        BackupServiceException {
        boolean volumesCreated = false;
        try {
            MountRequest mountRequest = constructMountRequest(br);
            volumeManagerService.tryToMount(mountRequest);
            IsMountedRequest mountCheckRequest = constructIsMountedRequest(br);
            boolean mounted = volumeManagerService.isMounted(mountCheckRequest);

            RepositoryCallResponse response;
            if (mounted) {
                response = new RepositoryCallResponse(REPOSITORY_RESULT.REPO_EXIST, false);
            } else {
                TransporterHost th = gr.reattach(br.getTransporterHostDesired());
                linuxTransporterManagementService.changeBootConfigByLabel(awsTransporterDeploymentService.getSshConnectionInfo(th));
                CreateRepositoryVolumesRequest request = constructCreateRepositoryVolumesRequest(br, pl.withSpan(0, 70));
                volumeManagerService.createRepositoryVolumes(request);
                // Set only after createRepositoryVolumes returns, so a failure while creating
                // volumes does not trigger the delete below.
                volumesCreated = true;
                response = backupDiscoveryService.create(br, pl.withSpan(70, 100));
            }
            return response;
        } catch (Throwable e) {
            // When the failure came after the volumes were made, they are deleted; an error during
            // that delete is logged, and the original failure is rethrown with its message.
            if (volumesCreated) {
                try {
                    DeleteRepositoryVolumesRequest deleteVolumesRequest = constructDeleteVolumesRequest(br);
                    volumeManagerService.deleteRepositoryVolumes(deleteVolumesRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            throw new BackupServiceException(e.getMessage(), e);
        }
    }

    /**
     * With the flag off it only runs a scheduled attach. With it on, under a delete lock, the
     * repository is removed from jobs, reset to new and its storage destroyed; then schedules are
     * reloaded and the reset repository is attached through run. Failing to get that lock returns
     * without attaching; other failures raise BackupRepositoryRemoveFailedAlarm and throw.
     */
    private void doRecreateAndAttach(BackupRepository br, boolean isDeleteAndRecreateOnAttach) throws BackupServiceException {
        if (isDeleteAndRecreateOnAttach) {
            LockContainer lock = null;
            br = gr.reattach(br);
            try {
                lock = lockExclusively(
                    br,
                    toLockOwner(Lang.get("services.backup.repo.lock.br.remove")),
                    LOCK_REASON.DELETE_BACKUP_REPOSITORY
                );
                br = gr.reattach(br);

                // Converted before the reset, so the destroy call gets the repository as it was.
                PluginBackupRepository pbr = toPluginType(br, false);

                alerter.clearAlarmsForItem(br);
                // Backup objects that jobs could not release are set to INACCESSIBLE rather than
                // failing the removal.
                RemoveBackupObjectsFromJobsResponse removeResponse = jobService.removeBackupObjectsFromJobs(br);
                if (!CollectionUtils.isEmpty(removeResponse.getCannotBeRemoved())) {
                    backupObjectService.updateState(removeResponse.getCannotBeRemoved(), CONDITION.INACCESSIBLE);
                }
                // The UUID is taken before resetBackupRepositoryToNew, and the removed event
                // reports it alongside the reset repository's id and name.
                final String repositoryUuid = br.getUuid();
                br = repositoryService.resetBackupRepositoryToNew(br);

                boolean wasDestroyed = false;
                // A failed destroy is logged, not thrown; the reset stands, and the event below
                // uses severity WARNING instead of INFO.
                try {
                    RepositoryCallResponse response = backupDiscoveryService.destroyBackupRepository(pbr);
                    wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;
                } catch (Throwable t) {
                    alerter.error(t);
                }

                alerter.event(
                    !wasDestroyed ? PlatformEventConstants.SEVERITY.WARNING : PlatformEventConstants.SEVERITY.INFO,
                    SOURCE.BACKUP,
                    new BackupRepositoryRemovedEvent(
                        br.getId(),
                        repositoryUuid,
                        br.getName(),
                        true,
                        wasDestroyed,
                        true,
                        true
                    )
                );
            } catch (Throwable t) {
                // By precedence this reads as (lock granted) or (not a lock exception), and both
                // cases raise the alarm and throw. Only a LockServiceException with no granted
                // lock leads to the quiet return, which skips reloading schedules and the attach.
                if (lock != null && !lock.notGranted() || !(t instanceof LockServiceException)) {
                    alerter.alarmWarning(
                        SOURCE.BACKUP,
                        new BackupRepositoryRemoveFailedAlarm(br, Utils.getDescription(t))
                    );
                    throw new BackupServiceException(t);
                }
                return;
            } finally {
                // Runs before the reload and the attach, so this lock is released before run is
                // called.
                lockService.unlock(lock);
            }
            reloadRepositorySchedulesOperation.run(br);
        }
        // The request sets only the repository and the SCHEDULE initiator; silent, skipLocking,
        // skipOnLockFail and the error target keep the request's defaults.
        AttachBackupRepositoryRequest attachRequest = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest()
            .setBr(br)
            .setInitiator(INITIATOR.SCHEDULE);
        run(attachRequest);
    }

    /**
     * Fields are set inside the gr.read callback from the repository's desired transporter host.
     * The AwsEc2Cloud is built from the region discovery item and region UUID of the host's EC2
     * instance. Encryption, chunk size, volume type, desired storage size and desired path come
     * from the repository; host, instance, key material, user and SSH port come from the host's
     * AWS deployment info.
     */
    private CreateRepositoryVolumesRequest constructCreateRepositoryVolumesRequest(
        BackupRepository repository,
        ProgressListener progressListener
    ) throws Exception {
        CreateRepositoryVolumesRequest request = new CreateRepositoryVolumesRequest();
        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);
            TransporterHost th = br.getTransporterHostDesired();
            Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
            AwsDiscoveryItem di = region.getDiscoveryItem();
            AwsEc2Cloud cloud = new AwsEc2Cloud(
                di,
                region.getUuid(),
                alerter,
                brandingResolver,
                volatileObjectService
            );

            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            request
                .setEncrypted(br.getEncryption())
                .setEncryptionPassword(br.getEncryptionPassword())
                .setChunkSize(br.getChunkSize())
                .setVolumeType(br.getVolumeType())
                .setStorageSize(br.getStorageSizeDesired())
                .setOsPath(br.getPathDesired())
                .setHost(th.getHost())
                .setInstance(deploymentInfo.getEc2Instance())
                .setKeyMaterial(deploymentInfo.getKeyMaterial())
                .setProgressListener(progressListener)
                .setCloud(cloud)
                .setUserName(deploymentInfo.getUserName())
                .setSshPort(deploymentInfo.getSshPort());
        });
        return request;
    }

    /**
     * Carries the host connection details plus the repository's encryption flag.
     */
    private IsMountedRequest constructIsMountedRequest(BackupRepository repository) throws Exception {
        IsMountedRequest request = new IsMountedRequest();
        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);
            TransporterHost th = br.getTransporterHostDesired();
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            request
                .setHost(th.getHost())
                .setKeyMaterial(deploymentInfo.getKeyMaterial())
                .setEncrypted(br.getEncryption())
                .setUserName(deploymentInfo.getUserName())
                .setSshPort(deploymentInfo.getSshPort());
        });
        return request;
    }

    /**
     * Carries the same connection fields as the mount check, without the encryption flag.
     */
    private FixOldRepositoryRequest constructFixOldRepositoryRequest(BackupRepository repository) throws Exception {
        FixOldRepositoryRequest request = new FixOldRepositoryRequest();
        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);
            TransporterHost th = br.getTransporterHostDesired();
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            request
                .setHost(th.getHost())
                .setKeyMaterial(deploymentInfo.getKeyMaterial())
                .setUserName(deploymentInfo.getUserName())
                .setSshPort(deploymentInfo.getSshPort());
        });
        return request;
    }
}
