/*
 * Keeps job state consistent by reacting to tenant lifecycle callbacks and to published events. On
 * master tenant enable it registers its listener methods with the alerter and queues a six-hourly
 * removal of expired executions. After enable it queues a startup task for each normal tenant and
 * a ten-minute watchdog for the master. The work in the private helpers runs inside RunAsClosure
 * blocks keyed by a tenant id, so the job, savepoint and licensing calls act in that tenant's
 * context. Errors in the event handlers are passed to the alerter instead of being rethrown.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * JobEventHandlingService handles job related events.
 */
@Service
public class JobEventHandlingService implements TenantLifecycleAware {
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private JobExecutionService jobExecutionService;
    /**
     * Generic data access used to load every Job in a tenant and to persist modified JobOptions.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private JobService jobService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Tenant lifecycle
     **/
    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        // The listener methods are registered only when both conditions hold, which means only on
        // master tenant startup and not on a later re-enable or for normal tenants.
        if (request.isStartup() && request.isMasterTenant()) {
            this.alerter.addListenersForInstance(this);
        }

        if (request.isMasterTenant()) {
            this.scheduleJobExecutionRemoval();
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isNormalTenant()) {
        	// The startup work goes to the task executor with no account info instead of running
        	// inline, so this callback returns before the jobs are cleaned up and requeued.
        	this.taskExecutorService.queue(Lang.get("services.job.task.startup"), null, (cleaner) -> handleTenantAfterStartup(request));
        }

        if (request.isMasterTenant()) {
            String task = Lang.get("services.job.watchdog.task.name");

            // Periodic schedule with a fresh random id, named by the localized watchdog task name,
            // firing every 10 minutes.
            Schedule sch =
                Schedule.createPeriodical(
                    UUID.randomUUID(),
                    task,
                    ScheduleConstants.EveryType.MINUTE,
                    10,
                    null)
                    .beSilent(); //don't audit every execution

            // Runs under the master system account; each firing calls runPeriodicWatchdog on the
            // execution service.
            this.taskExecutorService.queueUnique(task, BasicAccountInfo.createMasterSystem(), sch, (TaskClosure) (cleaner) -> this.jobExecutionService.runPeriodicWatchdog());
        }
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
        // Unlike the system-run helpers below, this uses runAsNoException with the request's
        // tenant id to let the execution service handle the tenant being disabled.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws JobExecutionServiceException {
                JobEventHandlingService.this.jobExecutionService.handleTenantDisable();

                return null;
            }
        }.runAsNoException(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        // Removal only destroys job target VMs when the request asks for destruction; otherwise
        // tenant data is kept.
        this.removeAllTenantData(request);
    }

    /** Events **/
    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // In multitenancy mode, license events for the master tenant are ignored; in single-tenant
        // mode the master tenant's license is still applied to jobs.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            //the master tenant is skipped in multitenancy mode
            return;
        }

        this.applyLicenseAttributes(event.getTenantIdentifier());
    }

    @EventListener
    private void onBundleImportFinish(BundleImportFinishedEvent event) {
        if (!event.isResetCustomState()) {
            // custom state purposely needs to be preserved
            return;
        }

        try {
            // For each enabled local tenant the same three cleanups run in that tenant's context:
            // custom job states, then legacy retention options, then the savepoint update.
            Map<String, TenantInfo> enabledTenants = this.multitenancyInfoService.getEnabledLocalTenants();
            for(String tid : enabledTenants.keySet()) {
                // runAs can throw, and the catch sits outside the loop, so a failure for one
                // tenant skips every tenant after it in the map's iteration order.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        JobEventHandlingService.this.jobService.cleanupCustomStatesForAllJobs();
                        JobEventHandlingService.this.jobService.cleanupLegacyRetentionOptions();
                        JobEventHandlingService.this.savepointService.updateAfterProductUpgradeOrImportFinish();
                        return null;
                    }
                }.runAs(tid);
            }
        }
        catch(Throwable t) {
            this.alerter.error(t);
        }
    }

    @EventListener
    private void onVmNewDiskAddedAlarm(VmNewDiskAddedAlarm event) {
        try {
            // Any failure, including an event without job info or a job id that no longer
            // resolves, is reported to the alerter.
            this.checkEnabledStorageSnapshotJob(event.getJobInfo().getJobId());
        } catch(Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Loads the job and, unless its storage snapshot mode is already NONE, asks the
     * hypervisor-specific integration whether storage snapshots are still supported, downgrading
     * the mode to NONE when they are not.
     */
    private void checkEnabledStorageSnapshotJob(Long jobId) {
        Job job = this.gr.get(Job.class, jobId);
        JobOptions jobOptions = job.getJobOptions();

        JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode = job.getJobOptions().getBackupFromStorageSnapshotMode();
        if (JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE.equals(backupFromStorageSnapshotMode)) {
            // no need for further checks
            return;
        } else {
            // check if the storage snapshot is still supported and modify job options if it isn't
            StorageSnapshotServiceIntegration integration = this.integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(job.getHvType());
            // The integration is looked up by the job's hypervisor type and queried with a null
            // second argument.
            GetSupportedStorageSnapshotResponse response = integration.getSupportedStorageSnapshot(job, null);

            if (!response.isSupported()) {
                jobOptions.setBackupFromStorageSnapshotMode(JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE);
            }
            // The options are saved whenever the mode was not NONE, even if the support check left
            // them unchanged.
            this.gr.save(jobOptions);
        }
    }

    /** Private **/
    private void scheduleJobExecutionRemoval() {
        // Expired job executions are killed by a silent periodic task that runs every 6 hours
        // under the master system account.
        String name = Lang.get("services.job.execution.task.name");
        this.taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
            Schedule.createPeriodical(
                UUID.randomUUID(),
                name,
                ScheduleConstants.EveryType.HOUR,
                6,
                null)
                .beSilent(), //don't audit every execution
            (TaskClosure) (cleaner) -> this.jobExecutionService.killExpiredJobExecutions());
    }

    /*
       removing all tenant data = destroying the target VMs of all jobs
     */
    private void removeAllTenantData(TenantRemoveLifecycleRequest request) {
        // Tenant data is kept for every request that is not a destroy request.
        if (!request.isDestroy()) {
            //retaining tenant data
            return;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                 // Every Job visible in the tenant's context is loaded, and the target VMs of each
                 // are destroyed in turn as the system account.
                 List<Job> jobs = JobEventHandlingService.this.gr.getAll(Job.class);
                 for (Job job : jobs) {
                     JobEventHandlingService.this.jobService.destroyJobTargetVms(job);
                 }
                 return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    /**
     * Restores a normal tenant's jobs after enable, in this order: clear orphan executions,
     * reactivate disabled jobs for some reasons, authorize and resume runs, requeue scheduled and
     * triggered jobs, then update savepoints, and finally clean up legacy retention options.
     */
    private void handleTenantAfterStartup(final TenantLifecycleRequest request) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    // A failure here is only reported, so the remaining steps still run.
                    JobEventHandlingService.this.jobExecutionService.cleanupOrphans(); // cleanup all the executions so all runners already consider all the active jobs
                } catch (Throwable t) {
                    JobEventHandlingService.this.alerter.error(t);
                }

                MultitenancyConstants.STATE_CHANGE_REASON reason = request.getReason();
                // Jobs are reactivated only for the IMPORT, MANUAL, SWITCH and MAINTENANCE
                // reasons; any other reason leaves disabled jobs as they are.
                if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    || MultitenancyConstants.STATE_CHANGE_REASON.MANUAL.equals(reason)
                    || MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason)
                    || MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(reason)) {
                    // re-activating jobs disabled during import in case of
                    // import or states reset is done manually or during switch or maintenance
                    try {
                        JobEventHandlingService.this.jobExecutionService.activateDisabledJobs(); // after backup import all the jobs are not enabled
                    } catch (Throwable t) {
                        JobEventHandlingService.this.alerter.error(t);
                    }
                }

                // These two calls have no try block, so an exception from either ends execute and
                // skips the requeueing, the savepoint updates and the legacy retention cleanup
                // that follow.
                JobEventHandlingService.this.jobExecutionService.authorizeRuns(); // authorize pending job executions where authorization is requested
                JobEventHandlingService.this.jobExecutionService.resumeRealtimeReplicationJobs(); // resume all the RR jobs - irrespective of the status
                try {
                    // Scheduled and triggered queueing each have their own try, so a failure in
                    // one does not prevent the other.
                    JobEventHandlingService.this.jobExecutionService.queueScheduled(); // queue all the scheduled back
                } catch (Throwable t) {
                    JobEventHandlingService.this.alerter.error(t);
                }
                try {
                    JobEventHandlingService.this.jobExecutionService.queueTriggered(); // queue all the triggered back
                } catch (Throwable t) {
                    JobEventHandlingService.this.alerter.error(t);
                }

                // This block decides the savepoint update. On a startup after a product update it
                // runs the full upgrade update and the Azure Page Blob alarm. On a startup without
                // an update, or on reactivation, it only updates the default retention approach.
                try {
                    // check if the product is updated
                    boolean productUpdated = VersionService.isProductUpdated();
                    // CallHome: indicates whether and from which version the product was updated
                    JobEventHandlingService.this.alerter.l7info(
                            "services.call.home.event.product.update.info",
                            productUpdated,
                            VersionService.getPreviousProductVersion(),
                            VersionService.getProductVersion().getShortVersion()
                    );
                    if (request.isStartup()) {
                        if (productUpdated) {
                            // update savepoint if the product is updated
                            JobEventHandlingService.this.savepointService.updateAfterProductUpgradeOrImportFinish();

                            // once after product update fire alarm for jobs which uses Azure Page Blob repositories
                            JobEventHandlingService.this.jobService.fireJobHasAzurePageBlobRepositoryAlarmIfNeeded();
                        } else {
                            // update current savepoint/approach
                            JobEventHandlingService.this.savepointService.updateJobDefaultRetentionApproach();
                        }
                    } else {
                        // update savepoint on jobs reactivation
                        JobEventHandlingService.this.savepointService.updateJobDefaultRetentionApproach();
                    }

                } catch (Throwable t) {
                    JobEventHandlingService.this.alerter.error(t);
                }

                // cleaning up the legacy retention options
                JobEventHandlingService.this.jobService.cleanupLegacyRetentionOptions();

                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    /**
     * Checks the tenant's license, treating each property as denied by default, and if any feature
     * is missing it resets the matching options on every job. For example, a license that lacks
     * only compression sets network acceleration to NONE on each job, leaves the other options
     * untouched, and still logs and saves every job.
     */
    private void applyLicenseAttributes(final String tid) {
        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                boolean canSkipSwap = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_SWAP, false);
                boolean canSkipUnusedBlocks = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_UNUSED_BLOCKS, false);
                JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_UNALLOCATED_SPACE, false);
                boolean canUseEncryption = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_ENCRYPTION, false);
                boolean canUseCompression = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_COMPRESSION, false);
                boolean canUsePrePostScripts = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRE_POST_ACTIONS, false);
                boolean canUseFlashBootVv = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
                boolean canUseMalwareDetection = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
                boolean canUseFileIndexing = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FILE_INDEXING, false);
                boolean canUseBackupEncryption = JobEventHandlingService.this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_BACKUP_ENCRYPTION, false);

                // A single denied feature among the nine checked is enough to rewrite all jobs.
                boolean updateJobs =
                    (!canUseEncryption)
                    || (!canUseCompression)
                    || (!canUsePrePostScripts)
                    || (!canUseFlashBootVv)
                    || (!canSkipSwap)
                    || (!canSkipUnusedBlocks)
                    || (!canUseMalwareDetection)
                    || (!canUseFileIndexing)
                    || (!canUseBackupEncryption)
                ;

                //reset license specific params
                if (updateJobs) {
                    List<Job> allJobs = JobEventHandlingService.this.gr.getAll(Job.class);
                    for (Job job : allJobs) {
                        JobOptions jobOptions = job.getJobOptions();

                        if (!canUseEncryption) {
                            jobOptions.setEncryptionMode(JobOptions.ENCRYPTION_MODE.NONE);
                        }

                        if (!canUseCompression) {
                            jobOptions.setNetworkAccelerationMode(JobOptions.NETWORK_ACCELERATION_MODE.NONE);
                        }

                        if (!canUsePrePostScripts) {
                            jobOptions.setPreScriptExecutionMode(JobOptions.SCRIPT_EXECUTION_MODE.NEVER);
                            jobOptions.setPostScriptExecutionMode(JobOptions.SCRIPT_EXECUTION_MODE.NEVER);
                        }

                        // VM verification is reset only on FLASH_BOOT jobs; other job types keep
                        // their verification type.
                        if (!canUseFlashBootVv && job.getType().equals(Job.TYPE.FLASH_BOOT)) {
                            jobOptions.setVmVerificationType(JobOptions.VM_VERIFICATION_TYPE.NONE);
                        }

                        if (!canSkipUnusedBlocks) {
                            jobOptions.setSkipUnusedBlocks(JobOptions.SKIP_UNUSED_BLOCKS.DISABLED);
                        }

                        if (!canSkipSwap) {
                            jobOptions.setSkipSwapFilesPartitions(JobOptions.SKIP_SWAP_FILES_PARTITIONS.DISABLED);
                        }

                        if (!canUseMalwareDetection) {
                            // Malware detection is turned off by clearing the scan server id.
                            jobOptions.setScanServerId(null);
                        }

                        if (!canUseFileIndexing) {
                            jobOptions.setFileIndexing(false);
                        }

                        if (!canUseBackupEncryption) {
                            jobOptions.setBackupEncryptionMode(JobOptions.BACKUP_ENCRYPTION.NONE);
                        }

                        // The message and the save happen for every job once any feature is
                        // denied, including jobs whose options were already at the reset values.
                        JobEventHandlingService.this.alerter
                            .l7info(Options.prefixedBy(job), "services.job.resetting.license");
                        JobEventHandlingService.this.gr.save(jobOptions);
                    }
                }

                return null;
            }
        }.runAsSystemNoException(tid);
    }
}
