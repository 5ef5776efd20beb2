/*
 * Base for main-run precondition actions on job objects: it runs ICT on a source object and checks
 * that backup repositories are attached. runIctOnJobObject reuses an ICT response already held in
 * the run's StorageSnapshotVmInfo, or else asks IctService for one. It stores the response as
 * IctJobObjectState for later actions and, when the item is invalid or missing and a system
 * setting allows it, queues the item's discovery item for refresh after the run.
 * checkSourceRepository resolves the repository that holds the source backup, following a
 * federated repository to the savepoint's actual repository, then calls checkAndAlarmRepoAttached.
 * That check first interrupts interruptible space-reclaim maintenance on the repository, then lets
 * JobRunPreConditionsService decide and raise alarms. Inventory reads go through gr closures.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractEnforcePreconditions extends AbstractJobObjectAction
    implements SupportsMainJoRun
{

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected IctService ictService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    /**
     * Looked up by the bean name "SettingsService"; here it supplies the auto-remove setting for
     * inaccessible VMs.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected BackupService backupService;

    /**
     * Makes the attached-or-not decision and raises its alarms for checkAndAlarmRepoAttached.
     */
    @Autowired
    protected JobRunPreConditionsService jobRunPreConditionsService;

    /**
     * Runs ICT on job object.
     *
     * @param jobObjectRunContext is used to share ICT results between instances
     */
    protected RunIctOnSourceObjectResponse runIctOnJobObject(SourceObject sourceObject, Job job,
                                                             Identifiable sourceItem, JobObjectRunContext jobObjectRunContext)
            throws IctServiceException
    {
        RunIctOnSourceObjectResponse response;
        // A non-null StorageSnapshotVmInfo from the run context carries an ICT response made
        // earlier in the run, so no second ICT request is sent.
        StorageSnapshotVmInfo storageSnapshotVmInfo = getStorageSnapshotVmInfo(jobObjectRunContext);
        if (storageSnapshotVmInfo != null)
        {
            response = storageSnapshotVmInfo.getIctOnSourceObject();  // ICT has already been executed
        }
        else
        {
            // The request names the job as parent and takes ignoreParentEntityStateDuringIct from
            // the subclass hook, so a subclass can run ICT whatever state the job is in.
            RunIctOnSourceObjectRequest request = new RunIctOnSourceObjectRequest()
                    .setReason(IctService.REASON.JOB_RUN)
                    .setSourceObject(sourceObject)
                    .setSourceObjectParent(job)
                    .setIgnoreParentEntityStateDuringIct(ignoreParentEntityStateDuringIct())
                    .setActivity(activity);

            response = ictService.runIctOnSourceObject(request);
        }
        // Stored on both paths, so later actions of this job object see the same response whether
        // or not it was reused.
        jobObjectRunContext.addActionState(new IctJobObjectState(response));

        // Only SOURCE_ITEM_INVALID or SOURCE_ITEM_DOES_NOT_EXIST lead to refresh planning; with
        // any other flags the response is returned unchanged.
        if (response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID) ||
                response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST))
        {
            if (sourceItem instanceof DiscoveryItemAware)
            {
                try
                {
                    // Defaults to false, so without the setting nothing is queued.
                    boolean autoRemoveNotFoundOrInvalid =
                            settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);
                    if (autoRemoveNotFoundOrInvalid)
                    {
                        // The item is reattached inside the read so its discovery item can be
                        // reached; the VID is only added to the parent run context's post-run
                        // list, and the refresh itself happens after the run.
                        gr.read(() -> {
                            Identifiable source = gr.reattach(sourceItem);
                            String diVid = InventoryTypeService.toVid(((DiscoveryItemAware) source).getDiscoveryItem());
                            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                            jobRunContext.getPostRunActions().getDiToUpdate().add(diVid);
                        });
                        alerter.l7info("services.jobrunner.jo.action.preconditions.planning.di.refresh");
                    }
                }
                catch (Exception e)
                {
                    // A failure while planning the refresh is logged and does not change the ICT
                    // response returned to the caller.
                    alerter.error(e);
                }
            }
        }
        // The caller reads the response's RUN value and flags to decide whether to fail, skip or
        // go on.
        return response;
    }

    /**
     * Checks that the Backup Repository holding the source backup is attached; the run fails otherwise.
     */
    protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws Exception
    {
        // Resolves the repository inside a read closure and hands back only its VID, which the
        // attach check then loads again.
        String sourceStorageVid = gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception
            {
                BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                BackupRepository localBr = gr.reattach(sourceItem.getRepository());
                if (localBr.isFederatedRepository())
                {
                    // An explicit savepoint on the source object wins; otherwise the backup's last
                    // savepoint sets which repository holds the data.
                    Savepoint savepoint = sourceObject.getSavepointVid() != null
                            ? InventoryUtils.getExisting(gr, sourceObject.getSavepointVid())
                            : sourceItem.getLastSavepoint();

                    localBr = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                }
                return (T) InventoryTypeService.toVid(localBr);
            }
        });

        // isTarget is false here, marking the source side of the check.
        if(!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(),  sourceStorageVid, false))
        {
            return RunJobObjectActionResponse.failed()
                    .setReason(Lang.get("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent"))
                    .setCanRetry(false);
        }
        return RunJobObjectActionResponse.succeeded();
    }

    protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget) throws Exception
    {
        // Maintenance is interrupted in its own step before the read closure that makes the attach
        // decision.
        checkAndInterruptMaintenance(storageVid);

        // The source item and repository are loaded by VID inside the closure, then passed to the
        // overload that delegates to JobRunPreConditionsService.
        return gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception
            {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                BackupRepository targetStorage = InventoryUtils.getExisting(gr, storageVid);
                return (T) checkAndAlarmRepoAttached(job, sourceItem, targetStorage, isTarget);
            }
        });
    }

    protected void checkAndInterruptMaintenance(String storageVid) throws Exception
    {
        BackupRepository br = InventoryUtils.getExisting(gr, storageVid);
        checkAndInterruptMaintenance(br);
    }

    protected void checkAndInterruptMaintenance(BackupRepository br) throws Exception
    {
        // Reattached so getStateInfo reads current repository state, even when the caller passed
        // an object loaded elsewhere.
        br = gr.reattach(br);
        StateInfo stateInfo = br.getStateInfo();
        // Only interruptible states are touched; a BackupServiceException from the interrupt is
        // logged, and the attach check still runs.
        if (stateInfo.canBeInterrupted())
        {
            try
            {
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest()
                        .setBr(br)
                        .setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
                backupService.interruptSpaceReclaim(request);
            }
            catch (BackupServiceException e)
            {
                alerter.error(e);
            }
        }
    }

    /**
     * The run's activity is passed on so that alarms raised by the service are tied to this
     * action.
     */
    protected Boolean checkAndAlarmRepoAttached(Job job, Identifiable sourceItem,
                                                BackupRepository repository, boolean isTarget)
    {
        return jobRunPreConditionsService.
                checkAndAlarmRepoAttached(activity, job, sourceItem, repository, isTarget);
    }

    /**
     * Per-item override which can be used to ignore parent entity (job, task) state during ICT
     */
    protected boolean ignoreParentEntityStateDuringIct() {
        // Defaults to false, so the job's or task's state counts during ICT unless a subclass
        // overrides this.
        return false;
    }
}
