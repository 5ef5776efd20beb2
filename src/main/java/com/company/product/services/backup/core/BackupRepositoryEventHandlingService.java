/*
 * Keeps backup repositories and backup objects consistent across tenant lifecycle changes and
 * platform events. For the master tenant, enabling sets up three recurring tasks: periodic full
 * discovery, a one-minute watchdog that calls attachRepositoriesDetachedForMaintenance for each
 * tenant, and a six-hour purge of old maintenance executions. After any enable, a queued task
 * fails unfinished executions, resumes interrupted repository and object operations, reattaches
 * repositories whose detach reason matches the enable reason, and reloads schedules. Disabling
 * stops repository operations first, then detaches attached non-federated repositories with a
 * reason taken from the state change. License events recompute per-type licensing, which can
 * detach unlicensed repositories or lock and unlock federated members.
 */
package com.company.product.services.backup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.discovery.core.event.AwsDiscoveryItemCredentialChangedEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.ResumeBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.selfbackup.core.event.RestoreSystemFinishedEvent;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BackupRepositoryEventHandlingService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    /**
     * Receives info and warning logs and every exception this class catches; almost all failures
     * are reported here instead of being rethrown.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private BackupService backupService;
    @Autowired
    private BackupRepositoryService repositoryService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private BackupDiscoveryService backupDiscoveryService;
    @Autowired
    private LicensingService licensingService;

    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    /**
     * Loads single repositories by id or all of them, reattaches detached instances, and runs the
     * transactional write block in applyLicenseAttributesToRepository.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private OperationService operationService;

    /**
     * Consulted only by onEventError85, to decide whether self-healing may start.
     */
    @Autowired
    private LockService lockService;

    /**
     * Runs for every tenant, but the recurring tasks are registered only for the master tenant.
     * The watchdog and execution purge then loop over all enabled local tenants themselves.
     * Listener registration is further limited to startup, so a later re-enable of the master
     * tenant does not register this instance a second time.
     */
    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            setupPeriodicUpdates(
                Lang.get("services.backup.repo.task.periodic.updates"), "system.backup.discovery.frequency"
            );
            setupMaintenanceWatchdog();
            scheduleRepoMaintenanceExecutionRemoval();
        }
        if (request.isStartup() && request.isMasterTenant()) {
            alerter.addListenersForInstance(this);
        }
    }

    /**
     * Queued under the tenant's system account rather than run inline, so the lifecycle callback
     * returns immediately. An exception from any step of handleTenantAfterStartup is only
     * reported, and the steps after the failing one are skipped for this enable.
     */
    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        String name = Lang.get("services.backup.repo.task.start.orphans");
        taskExecutorService.queue(name, BasicAccountInfo.createSystem(request.getTid()), (TaskClosure) factory -> {
            try {
                handleTenantAfterStartup(request);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
        // Runs the disable sequence as the tenant's system user, so repository loading and
        // detaching act on that tenant.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                handleTenantDisable(request.getReason());
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    public void tenantRemove(final TenantRemoveLifecycleRequest request) {
        // Only a destroying removal wipes data. A non-destroy removal does nothing here. Tenant
        // data is removed before the discovery service's disable handling runs.
        if (request.isDestroy()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    backupService.removeAllTenantData();
                    backupDiscoveryService.handleTenantDisable();
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }
    }

    @Override
    protected String getActionName() {
        return Lang.get("autoupdate.scheduled.inventory.auto.refresh.action.name");
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // skip master tenant in multitenancy mode
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        applyLicenseAttributes(event.getTenantIdentifier());
    }

    @EventListener
    private void onBackupRepositoryRemoved(BackupRepositoryRemovedEvent event) {
        // remove the schedules associated with the removed repository
        backupService.removeSchedules(event.getBackupRepositoryId());
    }

    @EventListener
    protected void onAwsDiscoveryItemCredentialChanged(AwsDiscoveryItemCredentialChangedEvent event) {
        // The event text is logged before the refresh, so the log shows which discovery item
        // triggered it.
        alerter.l7info("services.br.credential.receive.aws.credential.change.event", event.toString());
        // update credentials of all related backup repositories and reattach them
        List<BackupRepository> refreshedBackupRepositories = repositoryService.refreshAwsBackupRepositoryCredential(event.getDiscoveryItemId(), event.getAccessKey(), event.getSecretKey());
        // An empty list means no repository uses this discovery item, and nothing is reattached.
        reattachBackupRepositoryAfterUpdatingCredential(refreshedBackupRepositories);
    }

    /**
     * Each repository gets its own async attach request, marked as user-initiated with errors
     * routed to alerts. If submitting one attach fails, it is reported and the loop moves on to
     * the next repository.
     */
    private void reattachBackupRepositoryAfterUpdatingCredential(List<BackupRepository> processingBackupRepositories) {
        processingBackupRepositories.forEach(backupRepository -> {
            alerter.l7info("services.br.credential.reattach.after.changing", backupRepository.toString());
            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(backupRepository);
                    attachRequest.setAsync(true)
                            .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                            .setInitiator(AbstractRequest.INITIATOR.USER);

            try {
                backupService.attach(attachRequest);
            } catch (BackupServiceException exception) {
                alerter.error(exception);
            }

        });
    }

    /**
     * Self-healing starts only for events flagged autorun and only when no lock is held on the
     * repository. The repository is then loaded fresh by the id carried in the event.
     */
    @EventListener
    private void onEventError85(EventError85 event) {
        if(event.isAutorun() && !lockService.isLocked(ResourceConstants.TYPE.BACKUP_REPOSITORY, event.getBrId())) {
            BackupRepository br = gr.get(BackupRepository.class, event.getBrId());
            backupService.startSelfHealing(br);
        }
    }

    /**
     * Requests the same FULL discovery with REFRESH fallback as the periodic run, but marked
     * user-initiated and without the transporter-busy skip. Any Throwable, not only checked
     * exceptions, is reported, so nothing escapes to the event dispatcher.
     */
    @EventListener
    private void onRestoreSystemFinished(RestoreSystemFinishedEvent event) {
        try {
            // run full discovery when system restore is finished
            DiscoverAllBackupRepositoryRequest request = DiscoverAllBackupRepositoryRequest.buildSyncIgnoreLocks()
                .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            request.setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.discoverAll(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Only events whose isWasDeleted flag is set are handled. Any failure is reported instead of
     * propagating to the dispatcher.
     */
    @EventListener
    private void onObjectUnlocked(ObjectUnlockedEvent event) {
        try {
            if (event.isWasDeleted()) {
                restartMaintenanceOnBackupRepositoryUnlock(event.getLockMetadata());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Unlike the event handlers, exceptions here propagate to the caller in the base class.
     */
    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // run discovery of all backup-repositories
        boolean skipOnTransporterBusyWithJob = settingsService.getBooleanValue(
            "system.repository.skip.periodic.refresh.on.transporter.busy.with.job", false
        );
        DiscoverAllBackupRepositoryRequest request = DiscoverAllBackupRepositoryRequest.buildSyncIgnoreLocks()
            .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
            .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH)
            .setSkipOnTransporterBusyWithJob(skipOnTransporterBusyWithJob);
        backupService.discoverAll(request);
    }

    /**
     * Registers a silent task that repeats every minute and also runs once right away (runNow). It
     * runs under the master system account and fans out to tenants in onMaintenanceWatchdogRun.
     * Each run's exception is reported inside the closure.
     */
    private void setupMaintenanceWatchdog() {
        String name = Lang.get("services.backup.repo.task.reattach");
        Schedule schedule = Schedule.createPeriodical(
            UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null
        ).beSilent().runNow();
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) tx -> {
            try {
                onMaintenanceWatchdogRun();
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Same pattern as the watchdog, but every six hours and with no immediate first run.
     */
    private void scheduleRepoMaintenanceExecutionRemoval() {
        String name = Lang.get("services.backup.repo.maintenance.execution.task.name");
        Schedule schedule = Schedule.createPeriodical(
            UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null
        ).beSilent();
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) tx -> {
            Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
            for (String tid : tenants.keySet()) {
                // Rechecked because a tenant can be disabled between fetching the map and reaching
                // it in the loop.
                if (MultitenancyInfoService.isEnabled(tid)) {
                    killExpiredRepoMaintenanceExecutions(tid);
                }
            }
        });
    }

    /**
     * Runs as the tenant's system user, so the purge only touches that tenant's executions. A
     * failure, including a bad setting value, is reported and leaves this tenant's executions
     * untouched.
     */
    private void killExpiredRepoMaintenanceExecutions(String tid) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                try {
                    String daysStr = settingsService.getValue("system.repo.maintenance.executions.store.days");
                    // The retention is parsed as whole days. A non-numeric value makes parseInt
                    // throw, and nothing is removed. Example: a value of 30 puts the cutoff
                    // exactly 30 days before now. A value of 0 puts it at the current instant.
                    int ttlDays = Integer.parseInt(daysStr);
                    DateTime killAllBefore = new DateTime().minusDays(ttlDays);

                    alerter.l7info("services.backup.repo.maintenance.execution.killing.starts", killAllBefore);
                    repositoryMaintenanceExecutionService.removeOlderThan(killAllBefore);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * Each license flag is read once, and then the work runs in two phases. First, every
     * repository is updated in its own write, and follow-up actions are collected into three
     * lists. Only after the whole loop are detaches submitted and federated members locked or
     * unlocked. Verification is the only property queried with false as the second canDo argument;
     * every repository type is queried with true.
     */
    private void applyLicenseAttributes(final String tid) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                boolean canVerify = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, false);
                boolean allowCifs = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS, true);
                boolean allowNfs = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS, true);
                boolean allowLocal = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL, true);
                boolean allowAwsEbs = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS, true);
                boolean allowAwsS3 = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3, true);
                boolean allowWasabi = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI, true);
                boolean allowBackblaze = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE, true);
                boolean allowDeduplicationAppliance = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE, true);
                boolean allowAzureBlob = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB, true);
                boolean allowS3Compatible = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE, true);
                boolean allowFederated = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, true);
                // Loaded outside any write. Each instance is reattached inside
                // applyLicenseAttributesToRepository before it is changed.
                Collection<BackupRepository> backupRepositories = gr.getAll(BackupRepository.class);

                List<BackupRepository> detachList = new ArrayList<>();
                List<BackupRepository> federatedLockList = new ArrayList<>();
                List<BackupRepository> federatedUnlockList = new ArrayList<>();
                for (BackupRepository backupRepository : backupRepositories) {
                    applyLicenseAttributesToRepository(backupRepository, canVerify, allowCifs, allowNfs, allowLocal, allowAwsEbs, allowAwsS3, allowWasabi, allowBackblaze, allowDeduplicationAppliance, allowAzureBlob, allowS3Compatible, allowFederated, detachList, federatedLockList, federatedUnlockList);
                }

                // The lists hold the reattached instances produced inside each repository's write,
                // not the objects returned by getAll.
                if (!detachList.isEmpty()) {
                    for (BackupRepository backupRepository : detachList) {
                        detachNotLicensedRepository(backupRepository);
                    }
                }

                if (!federatedLockList.isEmpty()) {
                    for (BackupRepository backupRepository : federatedLockList) {
                        handleLicensedRepository(backupRepository, true);
                    }
                }

                if (!federatedUnlockList.isEmpty()) {
                    for (BackupRepository backupRepository : federatedUnlockList) {
                        handleLicensedRepository(backupRepository, false);
                    }
                }
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * All changes for one repository happen in a single gr write, which returns whether a schedule
     * flag was cleared. The licensed flag is recomputed on every call, so a repository becomes
     * licensed again once a later license allows its type. Any failure, including an unsupported
     * type, is reported and skips only this repository.
     */
    private void applyLicenseAttributesToRepository(
        BackupRepository backupRepository, boolean canVerify, boolean allowCifs, boolean allowNfs, boolean allowLocal, boolean allowAwsEbs, boolean allowAwsS3, boolean allowWasabi, boolean allowBackblaze, boolean allowDeduplicationAppliance, boolean allowAzureBlob, boolean allowS3Compatible, boolean allowFederated, List<BackupRepository> detachList, List<BackupRepository> federatedLockList, List<BackupRepository> federatedUnlockList
    ) {
        try {
            Boolean wasReset = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public Boolean execute() {
                    // The instance from getAll is reattached inside the write. All changes and
                    // every list entry use repoLocal.
                    final BackupRepository repoLocal = gr.reattach(backupRepository);
                    BackupRepositoryMaintenanceInfo maintenanceInfo = repoLocal.getMaintenanceInfo();
                    boolean updated = false;
                    boolean licensed = true;
                    // reset schedules when verification is not licensed
                    if (!canVerify) {
                        // The current and desired flags are checked and cleared together, so
                        // either one being set counts as an active verification schedule.
                        boolean hasSchedule = maintenanceInfo.getUseVerificationScheduleDesired() || maintenanceInfo.getUseVerificationSchedule();
                        if (hasSchedule) {
                            maintenanceInfo.setUseVerificationSchedule(false).setUseVerificationScheduleDesired(false);
                            updated = true;
                        }
                    }
                    // disable backup repositories that are no longer licensed
                    boolean isRepositoryTypeLicensed = false;
                    // LOCAL and SAAS share one permission. Example: an NFS_SHARE repository with
                    // allowNfs false ends up unlicensed. An unknown type throws, which aborts this
                    // repository's write and is reported by the outer catch.
                    switch (repoLocal.getType()) {
                        case SHARE:
                            isRepositoryTypeLicensed = allowCifs;
                            break;
                        case LOCAL:
                        case SAAS:
                            isRepositoryTypeLicensed = allowLocal;
                            break;
                        case NFS_SHARE:
                            isRepositoryTypeLicensed = allowNfs;
                            break;
                        case AMAZON_EBS:
                            isRepositoryTypeLicensed = allowAwsEbs;
                            break;
                        case AMAZON_S3:
                            isRepositoryTypeLicensed = allowAwsS3;
                            break;
                        case WASABI:
                            isRepositoryTypeLicensed = allowWasabi;
                            break;
                        case BACKBLAZE:
                            isRepositoryTypeLicensed = allowBackblaze;
                            break;
                        case S3_COMPATIBLE:
                            isRepositoryTypeLicensed = allowS3Compatible;
                            break;
                        case DEDUPLICATION_APPLIANCE:
                            isRepositoryTypeLicensed = allowDeduplicationAppliance;
                            break;
                        case AZURE_BLOB:
                            isRepositoryTypeLicensed = allowAzureBlob;
                            break;
                        case FEDERATED:
                            isRepositoryTypeLicensed = allowFederated;
                            break;
                        default:
                            throw new FeatureNotSupportedException("repository type not supported: " + repoLocal.getType());
                    }
                    // An unlicensed federated repository is not detached and its schedule flags
                    // are left alone; only its members get locked later. Any other unlicensed
                    // repository loses its detach schedule and, if attached, is queued for
                    // detaching.
                    if (!isRepositoryTypeLicensed) {
                        licensed = false;
                        if (repoLocal.isFederatedRepository()) {
                            federatedLockList.add(repoLocal);
                        } else {
                            if (maintenanceInfo.getUseDetachSchedule() || maintenanceInfo.getUseDetachScheduleDesired()) {
                                maintenanceInfo.setUseDetachSchedule(false).setUseDetachScheduleDesired(false);
                                updated = true;
                            }
                            if (repoLocal.getStateInfo().getAttached()) {
                                detachList.add(repoLocal);
                            }
                        }
                    } else if (repoLocal.isFederatedRepository()) {
                        federatedUnlockList.add(repoLocal);
                    }
                    // Saved on every call, even when no schedule flag changed, because the
                    // licensed flag may have flipped.
                    repoLocal.getStateInfo().setLicensed(licensed);

                    gr.save(repoLocal);
                    return updated;
                }
            });

            // Schedules are reloaded only after the write has completed, and only when a
            // verification or detach schedule flag was cleared.
            if (wasReset) {
                alerter.l7info(Options.prefixedBy(backupRepository), "services.backup.repo.resetting.properties");
                backupService.reloadSchedules(backupRepository);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Submits an async, silent, system-initiated detach with reason AUTO and skip-on-lock-fail
     * set. AUTO is not one of the reasons matched in reattachBackupRepositories, so such
     * repositories are not reattached on a later tenant enable.
     */
    private void detachNotLicensedRepository(BackupRepository backupRepository) {
        try {
            DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                .setDetachReason(StateInfo.DETACH_REASON.AUTO)
                .setBr(backupRepository)
                .setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                .setSkipOnLockFail(true)
                .setSilent(true);
            request.setAsync(true);

            alerter.l7info(Options.prefixedBy(backupRepository), "services.backup.repo.auto.detach");
            backupService.detach(request);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * With locked true, every member not yet locked is locked with reason AUTO. With locked false,
     * only members whose recorded reason is AUTO are unlocked. A member locked for any other
     * reason keeps its lock even when the federated license returns. A non-federated repository is
     * ignored.
     */
    private void handleLicensedRepository(BackupRepository federatedRepository, boolean locked) {
        try {
            if (!federatedRepository.isFederatedRepository()) {
                return;
            }

            List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(federatedRepository);
            for (BackupRepository member : members) {
                // member is already in the requested lock state
                if ((locked && member.isFederatedRepositoryMemberLocked())
                    || (!locked && !member.isFederatedRepositoryMemberLocked())) {
                    continue;
                }

                // don't unlock members that were not locked automatically
                if (!locked && StateInfo.FEDERATED_REPOSITORY_STATE_REASON.AUTO != member.getStateInfo().getFederatedRepositoryStateReason()) {
                    continue;
                }

                // Recording AUTO as the reason is what later allows the unlock branch to release
                // this member.
                backupService.lockFederatedRepositoryMember(member, locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON.AUTO);
                alerter.l7info(Options.prefixedBy(member), locked ? "services.backup.repo.auto.locked" : "services.backup.repo.auto.unlocked");
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * The order matters. If operations cannot be stopped, the exception ends the sequence: no
     * repository is detached and discovery is not notified.
     */
    private void handleTenantDisable(MultitenancyConstants.STATE_CHANGE_REASON reason) throws BackupServiceException, InterruptedException {
        stopAllRunningOperations();
        detachAttachedRepositories(reason);
        backupDiscoveryService.handleTenantDisable();
    }

    /**
     * Waits up to the shared timeout for backup-repository operations to stop. On failure, the
     * names of the operations still running are logged.
     */
    private void stopAllRunningOperations() throws InterruptedException, BackupServiceException {
        final int waitMs = CommonConstants.TIMEOUT_WAIT_TENANT_BACKUP_OPERATIONS_SHUTDOWN;
        StopAllResponse response = operationService.stopAll(waitMs, ResourceConstants.TYPE.BACKUP_REPOSITORY);
        if (!response.isSuccess()) {
            alerter.l7warn("services.backup.repo.cannot.stop.operations.log", String.join(",", response.getRemainingOperationNames()));
            // The message gives the wait in whole seconds using integer division. Example: 90000
            // ms shows as 90, and 1500 ms shows as 1.
            throw new BackupServiceException(Lang.get("services.backup.repo.cannot.stop.operations", waitMs / 1000));
        }
    }

    /**
     * Maps the state change reason to a detach reason: EXPORT becomes EXPORT_SYSTEM, SWITCH
     * becomes SWITCH_DATABASE, MAINTENANCE becomes ENTER_MAINTENANCE, and anything else, including
     * null, becomes TENANT_DISABLE. reattachBackupRepositories matches these reasons on the next
     * enable. A detach that throws stops the loop, and the remaining repositories stay attached.
     */
    private void detachAttachedRepositories(MultitenancyConstants.STATE_CHANGE_REASON reason) throws BackupServiceException {
        Collection<BackupRepository> repositories = gr.getAll(BackupRepository.class);
        for (BackupRepository repository : repositories) {
            // federated repositories are not detached by the system
            if (repository.getStateInfo().getAttached() && !repository.isFederatedRepository()) {
                DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                    .setDetachReason(
                        MultitenancyConstants.STATE_CHANGE_REASON.EXPORT.equals(reason) ?
                            StateInfo.DETACH_REASON.EXPORT_SYSTEM :
                            MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason) ?
                                StateInfo.DETACH_REASON.SWITCH_DATABASE :
                                MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(reason) ?
                                    StateInfo.DETACH_REASON.ENTER_MAINTENANCE :
                                    StateInfo.DETACH_REASON.TENANT_DISABLE
                    )
                    .setBr(repository)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                backupService.detach(request);
            }
        }
    }

    /**
     * Steps run in a fixed order, and an uncaught exception in one skips the rest. Unfinished
     * executions are failed first. Interrupted operations are resumed next. The repository
     * collection is loaded after that and used both for reattaching and for reloading schedules.
     * Backup objects are handled last.
     */
    private void handleTenantAfterStartup(
        TenantLifecycleRequest request
    ) throws RepositoryServiceException, BackupServiceException, BackupObjectServiceException {
        cleanupOrphanExecutions();
        resumeInterruptedOperations();

        Collection<BackupRepository> repositories = gr.getAll(BackupRepository.class);
        reattachBackupRepositories(repositories, request.getReason());
        scheduleBackupRepositoryMaintenance(repositories);

        resumeBackupObjectInterruptedOperations();

    }

    /**
     * Errors are reported here so they do not block the rest of the startup handling.
     */
    private void cleanupOrphanExecutions() {
        try {
            repositoryMaintenanceExecutionService.failNotFinishedExecutions();
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Handles each repository by status. Self-healing, space reclaim, verification, their stopping
     * states, or a set space-reclaim-interrupted flag lead to an async maintenance resume.
     * REPAIRING leads to corrupted-repair handling. Any other intermediate status gets a
     * synchronous discovery. Only startMaintenance failures propagate; they stop the loop and the
     * later startup steps.
     */
    private void resumeInterruptedOperations() throws RepositoryServiceException, BackupServiceException {
        Collection<BackupRepository> repositories = repositoryService.getInIntermediateStatuses();
        for (BackupRepository br : repositories) {
            StateInfo stateInfo = br.getStateInfo();
            StateInfo.STATUS status = stateInfo.getStatus();
            boolean isSelfHealing = StateInfo.STATUS.SELF_HEALING.equals(status) || StateInfo.STATUS.STOPPING_SELF_HEALING.equals(status);
            boolean isSpaceReclaim = StateInfo.STATUS.SPACE_RECLAIM.equals(status) || StateInfo.STATUS.STOPPING_SPACE_RECLAIM.equals(status);
            boolean isVerifyingBackups = StateInfo.STATUS.VERIFY_BACKUPS.equals(status) || StateInfo.STATUS.STOPPING_VERIFY_BACKUPS.equals(status);
            boolean isRepairing = StateInfo.STATUS.REPAIRING.equals(status);
            if (isSelfHealing || isSpaceReclaim || isVerifyingBackups || stateInfo.getSpaceReclaimInterrupted()) {
                // maintenance was interrupted. rerun it
                ResumeMaintenanceRequest brRequest = (ResumeMaintenanceRequest) new ResumeMaintenanceRequest().setBr(br).setAsync(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                // Example: status VERIFY_BACKUPS with the interrupted flag set resumes both
                // verification and space reclaim. interruptSpaceReclaim is carried over only when
                // space reclaim is resumed.
                boolean setSpaceReclaim = isSpaceReclaim || stateInfo.getSpaceReclaimInterrupted();
                boolean interruptSpaceReclaim = setSpaceReclaim && stateInfo.getInterruptSpaceReclaim();
                brRequest
                    .setSelfHealing(isSelfHealing)
                    .setVerifyBackups(isVerifyingBackups)
                    .setSpaceReclaim(setSpaceReclaim)
                    .setInterruptSpaceReclaim(interruptSpaceReclaim);
                backupService.startMaintenance(brRequest);
            } else if (isRepairing) {
                // repair was interrupted
                try {
                    backupService.handleCorruptedRepairRepositoryAction(br);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            } else {
                // Synchronous, so each repository's discovery finishes before the next one starts.
                // Detached repositories are ignored, and a lock failure skips the repository.
                DiscoverBackupRepositoryRequest brRequest = new DiscoverBackupRepositoryRequest().setBr(br).setIgnoreDetached(true);
                brRequest.setAsync(false).setSkipOnLockFail(true);
                try {
                    backupService.discover(brRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Only detached repositories whose recorded detach reason matches the enable reason are
     * attached. Example: an IMPORT enable leaves a TENANT_DISABLE-detached repository detached.
     * Enable reasons outside the four listed pairs reattach nothing. Each attach failure is
     * reported, and the loop continues.
     */
    private void reattachBackupRepositories(Collection<BackupRepository> repositories, MultitenancyConstants.STATE_CHANGE_REASON reason) {
        for (BackupRepository br : repositories) {
            StateInfo.DETACH_REASON detachReason = br.getStateInfo().getDetachReason();
            if (!br.getStateInfo().getAttached() && (
                // on manual enable: reattach repositories detached by tenant disable
                (MultitenancyConstants.STATE_CHANGE_REASON.MANUAL.equals(reason) && StateInfo.DETACH_REASON.TENANT_DISABLE.equals(detachReason))

                    // on system import: reattach repositories detached by system export
                    || (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) && StateInfo.DETACH_REASON.EXPORT_SYSTEM.equals(detachReason))

                    // on database switch: reattach repositories detached by the switch
                    || (MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason) && StateInfo.DETACH_REASON.SWITCH_DATABASE.equals(detachReason))

                    // on maintenance: reattach repositories detached when entering maintenance
                    || (MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(reason) && StateInfo.DETACH_REASON.ENTER_MAINTENANCE.equals(detachReason))
            )) {
                AttachBackupRepositoryRequest attachRequest = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest().setBr(br).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                try {
                    backupService.attach(attachRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Schedules are reloaded for every repository, detached or not.
     */
    private void scheduleBackupRepositoryMaintenance(Collection<BackupRepository> repositories) {
        for (BackupRepository br : repositories) {
            backupService.reloadSchedules(br);
        }
    }

    /**
     * VERIFY_BACKUP and STOPPING_VERIFY_BACKUP resume verification asynchronously. REPAIRING gets
     * corrupted-repair handling. The switch has no default, so other statuses are left as they
     * are. A verification start failure propagates and ends the loop; repair failures are only
     * reported.
     */
    private void resumeBackupObjectInterruptedOperations() throws BackupObjectServiceException, BackupServiceException {
        Collection<BackupObject> bos = backupObjectService.getInIntermediateStatuses();
        for (BackupObject bo : bos) {
            BackupObjectStateInfo.STATUS status = bo.getStateInfo().getStatus();
            switch (status) {
                case VERIFY_BACKUP:
                case STOPPING_VERIFY_BACKUP:
                    ResumeBackupObjectVerificationRequest boResumeRequest = (ResumeBackupObjectVerificationRequest) new ResumeBackupObjectVerificationRequest().setBo(bo);
                    boResumeRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    backupService.startBackupObjectVerification(boResumeRequest);
                    break;
                case REPAIRING:
                    try {
                        backupService.handleCorruptedRepairBackupObjectAction(bo);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    break;
            }
        }
    }

    /**
     * Only locks on backup repositories are considered. If the released lock was itself held for
     * self-healing, space reclaim, verification or repair, nothing is restarted. Any other release
     * asks backupService to check and restart maintenance for the repository id in the lock
     * result.
     */
    private void restartMaintenanceOnBackupRepositoryUnlock(LockMetadata lockMetadata) {
        LockResult lockResult = lockMetadata.getLockResult();
        if (lockResult.getType() == ResourceConstants.TYPE.BACKUP_REPOSITORY) {
            boolean unlockedAfterMaintenance = lockResult.isOneOf(
                LockingConstants.LOCK_REASON.SELF_HEALING,
                LockingConstants.LOCK_REASON.SPACE_RECLAIM,
                LockingConstants.LOCK_REASON.BACKUP_VERIFICATION,
                LockingConstants.LOCK_REASON.REPAIR
            );

            if (!unlockedAfterMaintenance) {
                // queues maintenance operation for rerun
                backupService.checkAndRestartMaintenance(lockResult.getId());
            }
        }
    }

    /**
     * Switches to each enabled local tenant's system account in turn. isEnabled is rechecked
     * because the tenant may have been disabled after the map was fetched. A failure in one tenant
     * is reported, and the remaining tenants still run.
     */
    private void onMaintenanceWatchdogRun() {
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        for (String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (isStillEnabled) {
                        try {
                            backupService.attachRepositoriesDetachedForMaintenance();
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

}
