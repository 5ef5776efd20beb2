/*
 * Selects and locks source and target transporters for one site recovery object, then later
 * releases them. The main run reads transporter detection and load state from the action run
 * context, computes the disk load, and asks the subclass's selection service either for a first
 * selection or, on a repeat run, for a selection that reuses the earlier transporter IDs. The
 * response is stored as action item state, where the cleanup run finds it to unlock the
 * transporters, and post-run cancels any waiting load request for the object. The instance keeps
 * state across calls (the run flag and the two transporter IDs), so repeat runs must reach the
 * same object.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.actionObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply the selection service and may override the lock decisions and the disk load
 * rule; the main, cleanup and post-run steps are shared here.
 */
public abstract class AbstractSelectAndLockTransporters extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun,
        SupportsCleanupSiteRecoveryActionItemRun,
        SupportsPostSiteRecoveryActionItemRun
{

    /**
     * Used only by post-run, to cancel a waiting load request by its request ID.
     */
    @Autowired
    protected TransporterService transporterService;

    /**
     * true if this action was ran at least once
     */
    private boolean hasRunOnce = false;

    /**
     * used to ensure consistency between multiple run calls
     */
    private Long sourceTransporterId = null;
    /**
     * Set together with the source ID, and only after a selection that neither failed nor stopped;
     * both IDs must be non-null, along with the run flag, for a later run to take the repeat path.
     */
    private Long targetTransporterId = null;


    /*
    ===========================================================================
    Action processing
    ===========================================================================
    */

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request)
    {
        // Any Throwable in the body is logged and turned into a retryable failure, and the finally
        // block still marks the action as run.
        try
        {
            // Supplies the source info for the selection request and receives the selection
            // response as action state for the cleanup step.
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            // get transporters
            TransporterDetectionResponse transporterDetectionResponse = request
                    .getActionRunContext().getActionState(TransporterDetectionResponse.class);

            // get load result
            ManageTransporterLoadState transporterLoadState = request
                    .getActionRunContext().getActionState(ManageTransporterLoadState.class);

            // Load state is required here; the exception is caught below and reported as a
            // retryable failure.
            if (transporterLoadState == null)
            {
                throw new JobRunnerException(
                        Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            // get action object
            SourceObject actionObject = request.getSiteRecoveryObject();

            // get job type
            Job.TYPE jobType = Job.TYPE.REPLICATION;

            // Looked up by the object's vid; the result can be null if no load entry exists for
            // it, and is passed on as it is.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad()
                    .get(InventoryTypeService.toVid(actionObject));

            Job job = request.getJobRunContext().getJob();
            // For example, three component mappings where one is skipped and one is not a virtual
            // disk give a load of 1.
            int diskLoad = getDiskLoad(jobType, actionObject);
            // An object with no counted disks fails here, before any transporter is selected or
            // locked, so no stored IDs change.
            if (diskLoad < 1)
            {
                String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.disks");
                return RunSiteRecoveryActionItemResponse.failed().setReason(reason);
            }

            // Both default to false in this class; subclasses override them to request locking.
            boolean lockSourceTransporter = isLockSourceTransporter(jobType, actionObject);
            boolean lockTargetTransporter = isLockTargetTransporter(jobType, actionObject);

            // determine if new transporters should be selected
            // aka this action was ran again
            boolean againRequest = hasRunOnce
                    && this.sourceTransporterId != null
                    && this.targetTransporterId != null;

            // The detailed action provides the hypervisor type and the event activity used in both
            // request variants.
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
            EventConstants.ACTIVITY activity = SiteRecoveryActionUtils.getEventActivity(siteRecoveryAction);

            // select and lock transporter(s)
            SelectAndLockTransportersResponse tlResult;

            // The repeat request carries the IDs from the last successful selection plus the same
            // inputs as a first request, so the service can work from the earlier pair.
            if (againRequest)
            {
                tlResult = getService().selectAndLockTransportersAgain(
                        new SelectAndLockTransportersAgainRequest()
                                .setSourceTransporterId(sourceTransporterId)
                                .setTargetTransporterId(targetTransporterId)
                                .setSrcInfo(actionItemContext.getSrcInfo())
                                .setSourceObject(actionObject)
                                .setJobType(Job.TYPE.REPLICATION)
                                .setHvType(siteRecoveryAction.getHvType())
                                .setSourceObjects(request.getActionRunContext().getActionObjects())
                                .setLockSourceTransporter(lockSourceTransporter)
                                .setLockTargetTransporter(lockTargetTransporter)
                                .setDiskCount(diskLoad)
                                .setTransporterDetectionResponse(transporterDetectionResponse)
                                .setTransporterLoadResult(transporterLoadResult)
                                .setJob(job)
                                .setSiteRecoveryAction(siteRecoveryAction)
                                .setActivity(activity)
                                .setStopListener(request.getProgressListener())
                );
            }
            else
            {
                tlResult = getService().selectAndLockTransporters(
                        new SelectAndLockTransportersRequest()
                                .setSrcInfo(actionItemContext.getSrcInfo())
                                .setSourceObject(actionObject)
                                .setSourceObjects(request.getActionRunContext().getActionObjects())
                                .setJobType(Job.TYPE.REPLICATION)
                                .setHvType(siteRecoveryAction.getHvType())
                                .setLockSourceTransporter(lockSourceTransporter)
                                .setLockTargetTransporter(lockTargetTransporter)
                                .setDiskCount(diskLoad)
                                .setTransporterDetectionResponse(transporterDetectionResponse)
                                .setTransporterLoadResult(transporterLoadResult)
                                .setJob(job)
                                .setSiteRecoveryAction(siteRecoveryAction)
                                .setActivity(activity)
                                .setStopListener(request.getProgressListener())
                );
            }

            // Stopped is checked before failed, so a response flagged as both is reported as
            // stopped.
            if (tlResult.isFailed() || tlResult.isStopped())
            {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended",
                        tlResult.getResult());

                if (tlResult.isStopped())
                {
                    return RunSiteRecoveryActionItemResponse.stopped();
                }
                else if (tlResult.isFailed())
                {
                    // Whether the caller may retry follows the selection service's own verdict,
                    // not a fixed value.
                    return RunSiteRecoveryActionItemResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // IMPORTANT: store transporter ids
            this.sourceTransporterId = tlResult.getSourceTransporter().getId();
            // These stored IDs are what make the next run on this instance a repeat request.
            this.targetTransporterId = tlResult.getTargetTransporter().getId();

            // add to action state
            actionItemContext.addActionState(tlResult);

            // Usage is reported only on the first selection, so repeat runs do not count the same
            // transporters again in the job statistics.
            if (!againRequest)
            {
                // report transporter usage
                request.getJobRunContext().getJobRunStatistics().reportUsedTransporters(
                        tlResult.getSourceTransporter(),
                        tlResult.getTargetTransporter()
                );
            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        }
        catch (Throwable t)
        {
            alerter.error(t);
            // Unexpected errors are always reported as retryable.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
        finally
        {
            // Set even when the run fails or throws; a repeat request still also needs both IDs,
            // which only a successful run stores.
            hasRunOnce = true;
        }
    }

    /*
    ===========================================================================
    Helpers
    ===========================================================================
    */

    /**
     * Disk load calculation
     */
    protected int getDiskLoad(Job.TYPE jobType, SourceObject actionObject)
    {
        int diskLoad;
        switch (jobType)
        {
            // A flash boot counts as one disk whatever the object's mappings are.
            case FLASH_BOOT:
                diskLoad = 1;
                break;
            default:
                diskLoad = 0;
                // Every other job type counts the non-skipped mappings whose source vid is a
                // virtual disk.
                for (ComponentMapping cm : actionObject.getComponentMappings())
                {
                    if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid()))
                    {
                        diskLoad++;
                    }
                }
                break;
        }
        return diskLoad;
    }

    /**
     * True if the source transporter should be locked.
     */
    protected boolean isLockSourceTransporter(Job.TYPE jobType, SourceObject actionObject)
    {
        // Default: do not lock the source transporter.
        return false;
    }

    /**
     * True if the target transporter should be locked.
     */
    protected boolean isLockTargetTransporter(Job.TYPE jobType, SourceObject actionObject)
    {
        // Default: do not lock the target transporter.
        return false;
    }

    /*
    ===========================================================================
    Cleanup
    ===========================================================================
    */

    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(
            RunSiteRecoveryActionItemRequest request
    )
    {
        // Errors here, including a missing load state, become retryable failures rather than
        // exceptions.
        try
        {
            // get transporter selection result
            SelectAndLockTransportersResponse tlResult = request
                    .getActionItemContext().getActionState(SelectAndLockTransportersResponse.class);
            // Without a stored selection response the main run never locked anything, so cleanup
            // succeeds without calling the service.
            if (tlResult != null)
            {
                // get action object
                SourceObject actionObject = request.getSiteRecoveryObject();

                // get load result
                ManageTransporterLoadState transporterLoadState = request
                        .getActionRunContext().getActionState(ManageTransporterLoadState.class);

                if (transporterLoadState == null)
                {
                    throw new JobRunnerException(
                            Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
                }

                LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad()
                        .get(InventoryTypeService.toVid(actionObject));

                // Unlocking uses the same response that the main run stored, together with the
                // object's load entry.
                getService().unlockTransporters(new UnlockTransportersRequest()
                        .setTransporterLoadResult(transporterLoadResult)
                        .setTransporterLockResponse(tlResult));
            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        }
        catch (Throwable t)
        {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /*
    ===========================================================================
    Postrun
    ===========================================================================
    */

    /**
     * Cancels the waiting transporter load request of the action object.
     */
    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request)
    {
        try
        {
            SourceObject actionObject = request.getSiteRecoveryObject();

            // get load result
            ManageTransporterLoadState transporterLoadState = request
                    .getActionRunContext().getActionState(ManageTransporterLoadState.class);

            // Unlike the main and cleanup runs, a missing load state or load entry is not an error
            // here; the step simply succeeds.
            if (transporterLoadState != null)
            {
                LoadResult loadResult = transporterLoadState
                        .getSourceObjectToLoad()
                        .get(InventoryTypeService.toVid(actionObject));

                if (loadResult != null)
                {
                    // The request ID comes from the object's load entry, so only that object's
                    // waiting request is cancelled.
                    transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
                }

            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        }
        catch (Throwable t)
        {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Subclasses should return the specific TS service here.
     */
    protected abstract AbstractTransporterSelectionService getService();

    /**
     * The job types that the subclass is supposed to handle.
     */
    protected abstract Set<Job.TYPE> getSupportedJobTypes();
}
