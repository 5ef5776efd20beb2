/*
 * Refreshes the storages a job uses, once in the main run and again in the post run, with both
 * calling doRefresh and a flag telling which phase it is. collectUsedStorages returns the number
 * of job objects lacking a target vid together with the set of storage vids the job touches. The
 * main run keeps that count in a field, and the post run compares its own count against it and
 * checks backup object names against their last savepoints to decide on a full repository
 * discovery. Backup repositories are refreshed through the backup service and other storages
 * through hypervisor discovery, while tape storages and unresolved vids are skipped. The count
 * comparison relies on run and postRun being called on the same instance, in that order.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.JobHasAzurePageBlobRepositoryAlarm;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes storages from a jobs list:
 * <ul>
 *     <li>{@link BackupRepository} - refreshes it via backup service discovery</li>
 *     <li>{@link Storage} - refreshes it via hypervisor discovery service</li>
 * </ul>
 */
@Component("RefreshStorageInfo")
@Scope("prototype")
public class RefreshStorageInfo extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {
    public static final String BEAN_NAME = "RefreshStorageInfo";

    @Autowired
    private BackupService backupService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Set only by the main run; if postRun runs on an instance whose run never did, it is still 0,
     * so any job with objects lacking a target vid would trigger full discovery.
     */
    private int emptyTargetVidCountInitial;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return doRefresh(request.getContext(), false);
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.REFRESH_STORAGE_ACTION_WEIGHT;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // In the post run, stop requests are ignored, repositories of source backup objects are
        // not collected, and full discovery may be chosen.
        return doRefresh(request.getContext(), true);
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.REFRESH_STORAGE_ACTION_WEIGHT;
    }

    private RunJobActionResponse doRefresh(JobRunContext jobRunContext, boolean postJobRun) {
        try {
            Job job = jobRunContext.getJob();
            // getOne is the count of job objects with no target vid and getTwo is the deduplicated
            // storage vid set, both taken from the current job state.
            @SuppressWarnings("unchecked") Pair<Integer, Collection<String>> response = collectUsedStorages(job, postJobRun);
            Collection<String> storageVidList = response.getTwo();

            boolean hasBackupObjectNameChanged = false;
            if(!postJobRun) {
                // using emptyTargetVidCountInitial for both purposes - a) as initial no. of missing TargetVids
                // before the run to compare with no. of missing TargetVids after the run (in 'postJobRun'), and
                // b) as a global var to pass data between 'run' and 'postRun' methods
                emptyTargetVidCountInitial = response.getOne();
            } else {
                // Computed only in the post run; in the main run it stays false and the post-run
                // branch of runRepositoryRefresh is never taken.
                hasBackupObjectNameChanged = hasAnyBackupObjectNameChanged(job);
            }

            // used to avoid firing Alarm for each 'runRepositoryRefresh' calculation, because the method can be called multiple times
            // and we need to throw the Alarm only once
            boolean hasAzurePageBlobRepoAlarm = false;

            for(String storageVid : storageVidList) {
                // Only the main run honours a stop request; the post run refreshes every collected
                // storage even when the job was stopped.
                if(!postJobRun && jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                try {
                    // A null result means the vid no longer resolves to an object, and that
                    // storage is skipped.
                    Identifiable storage = InventoryUtils.get(gr, storageVid);

                    if(storage == null || storage instanceof TargetTapeBackupStorage) {
                        continue;
                    }

                    if(storage instanceof BackupRepository) {
                        BackupRepository repository = (BackupRepository) storage;
                        // The alarm is raised only in the main run and at most once per call, for
                        // the first page-blob repository met. Any earlier alarm of that class for
                        // the job is dismissed first, so only the latest one stays active.
                        boolean shouldThrowAzurePageBlobRepoAlarm = repository.isAzurePageBlobRepository() && !hasAzurePageBlobRepoAlarm && !postJobRun;
                        if (shouldThrowAzurePageBlobRepoAlarm) {
                            alerter.dismissAlarmsWithName(job, JobHasAzurePageBlobRepositoryAlarm.class);
                            alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobHasAzurePageBlobRepositoryAlarm(job, storage.getName()));
                            hasAzurePageBlobRepoAlarm = true;
                        }
                        // The count passed here is the one collected in this call, so in the post
                        // run it is the after-run count compared against
                        // emptyTargetVidCountInitial.
                        runRepositoryRefresh(repository, postJobRun, response.getOne(), hasBackupObjectNameChanged,
                                Boolean.TRUE.equals(job.getJobOptions().getSendReports()));
                    } else {
                        // Any resolved object that is neither a repository nor tape storage is
                        // cast to Storage; a ClassCastException from that cast is caught by the
                        // per-storage handler below.
                        runOtherStorageRefresh((Storage)storage);
                    }
                } catch(Throwable t) {
                    // Errors are handled per storage, so one failing refresh does not stop the
                    // rest.
                    alerter.error(t);
                }
            }
        } catch(Throwable t) {
            // Failures while collecting storages or comparing names end up here; the action still
            // returns succeeded.
            alerter.error(t);
        }

        return RunJobActionResponse.succeeded();
    }

    private void runRepositoryRefresh(BackupRepository storage, boolean postJobRun,
                                      Integer emptyTargetVidCount, boolean hasBackupObjectNameChanged,
                                      boolean willSendJobReport) throws BackupServiceException {
        boolean doFullDiscovery = false;
        if(postJobRun) {
            // full discovery is performed:
            // 1) if any backup object name differs from its last savepoint name - hasBackupObjectNameChanged
            // 2) if any entity in job has no TargetVid and after run it has: initial !=after
            doFullDiscovery = hasBackupObjectNameChanged || (emptyTargetVidCountInitial != emptyTargetVidCount);
        }

        DiscoverBackupRepositoryRequest request;
        if(doFullDiscovery) {
            // When the repository's state says maintenance can be interrupted, space reclaim is
            // interrupted before the full sync discovery; if the interrupt fails it is reported
            // and discovery still proceeds.
            if(storage.getStateInfo().canBeInterrupted()) {
                try {
                    InterruptSpaceReclaimRequest interruptSpaceReclaimRequest = new InterruptSpaceReclaimRequest()
                            .setBr(storage)
                            .setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
                    backupService.interruptSpaceReclaim(interruptSpaceReclaimRequest);
                } catch(BackupServiceException e) {
                    alerter.error(e);
                }
            }

            request = DiscoverBackupRepositoryRequest.buildSilentSyncFull(storage);
        } else {
            // The main run always uses the blocking refresh; the post run blocks only when the job
            // sends reports, and otherwise uses the asynchronous refresh.
            request = postJobRun && !willSendJobReport ?
                    DiscoverBackupRepositoryRequest.buildSilentAsyncRefresh(storage) : // non-blocking
                    DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(storage); // blocking
        }
        // Set on every request kind, so discovery started here is asked to ignore the page-blob
        // alarm that this action raises itself in the main run.
        request.setIgnoreAzurePageBlobRepositoryAlarm(true);
        backupService.discover(request);
    }

    private void runOtherStorageRefresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        hypervisorDiscoveryService.refresh(storage);
    }

    private Pair<Integer, Collection<String>> collectUsedStorages(Job initialJob, boolean postJobRun) throws Exception {
        return (Pair<Integer, Collection<String>>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                // The passed job is reattached inside the closure before its objects and component
                // mappings are walked, and that reattached instance is the one read.
                Job job = gr.reattach(initialJob);

                int noTargetVidCount = 0;
                // The set removes duplicates when several objects or mappings point at the same
                // storage; 5 is only the initial capacity.
                Set<String> usedStorages = new HashSet<String>(5);
                for(JobObject jo : job.getObjects()) {
                    // Example: a job with four objects, two of which have a null target vid,
                    // yields a count of 2.
                    if(jo.getTargetVid() == null) {
                        noTargetVidCount++;
                    }
                    if(jo.getTargetStorageVid() != null) {
                        usedStorages.add(jo.getTargetStorageVid());
                    }
                    // The repositories holding source backup objects are added only in the main
                    // run, so the post run refreshes just target storages and mapped storages.
                    if(!postJobRun && InventoryTypeService.isBackup(jo.getSourceVid())) {
                        BackupObject backupObject = InventoryUtils.get(gr, jo.getSourceVid());
                        if(backupObject != null && backupObject.getRepository() != null) {
                            String repositoryVid = InventoryTypeService.toVid(backupObject.getRepository());
                            usedStorages.add(repositoryVid);
                        }
                    }
                    for(ComponentMapping cm : jo.getComponentMappings()) {
                        // Skipped mappings and mapping targets that are not storage vids are left
                        // out.
                        if(!cm.isSkipped() && cm.getTargetVid() != null && InventoryTypeService.isStorage(cm.getTargetVid())) {
                            usedStorages.add(cm.getTargetVid());
                        }
                    }
                }
                return (T) new ImmutablePair(noTargetVidCount, usedStorages);
            }
        });
    }

    /**
     * Returns TRUE if any BackupObject name for the job doesn't match last savepoint name
     */
    private Boolean hasAnyBackupObjectNameChanged(Job initialJob) throws Exception {
        // Returns TRUE on the first backup object whose name differs from its last savepoint's
        // name, and FALSE when none differ or the job has no such targets.
        return (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                for(JobObject jo : job.getObjects()) {
                    if(jo.getTargetVid() != null) {
                        TypeInfo targetTypeInfo = InventoryTypeService.getTypeInfoFromVid(jo.getTargetVid());

                        // Only targets of backup-object type are checked; other target types are
                        // ignored.
                        if(targetTypeInfo.getType() == ResourceConstants.TYPE.BACKUP_OBJECT) {
                            BackupObject bo = gr.get(BackupObject.class, InventoryTypeService.fromVid(jo.getTargetVid()).getTwo());
                            Savepoint lastSp = bo.getLastSavepoint();
                            // A backup object with no savepoint yet does not count as renamed.
                            if(lastSp != null && !lastSp.getName().equals(bo.getName())) {
                                return (T) Boolean.TRUE;
                            }
                        }
                    }
                }
                return (T) Boolean.FALSE;
            }
        });
    }
}
