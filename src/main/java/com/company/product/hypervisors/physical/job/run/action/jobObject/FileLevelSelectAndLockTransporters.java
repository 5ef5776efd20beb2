/*
 * Selects and locks source and target transporters for one file-level job object. run reads the
 * detection response and load state from the job run context and asks
 * FileLevelTransporterSelectionService for a selection. It stores the response on the job-object
 * context and reports WAITING, then RUNNING, to the listener. The prototype instance remembers the
 * transporter IDs from its last good result, so a later run on the same instance asks the service
 * to re-select with those IDs.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.transporter.FileLevelTransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FileLevelSelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class FileLevelSelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "FileLevelSelectAndLockTransporters";

    @Autowired
    protected FileLevelTransporterSelectionService fileLevelTransporterSelectionService;

    /**
     * Only FILE_LEVEL jobs pass assertSupportedJob.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FILE_LEVEL);
    /**
     * Sent as the disk count on both request kinds, so each file-level object counts as one disk
     * of load.
     */
    private static final int DEFAULT_DISK_LOAD = 1;

    /**
     * Per-instance state kept across run calls. hasRunOnce is set in finally, so even a failed
     * first run sets it. The IDs are set only after the service returns a result that is neither
     * failed nor stopped.
     */
    private boolean hasRunOnce = false;
    private Long sourceTransporterId = null;
    private Long targetTransporterId = null;


    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // An unsupported job type raises here and is caught below, turning it into a retryable
            // failure.
            assertSupportedJob(job, getSupportedJobTypes());

            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            // Load state is required, but the detection response is not checked and is passed on
            // unchanged.
            if(transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Load is looked up by the source object's VID, computed through InventoryTypeService.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            // WAITING is reported before selection; the finally block always switches back to
            // RUNNING, whatever the outcome.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            SelectAndLockTransportersResponse tlResult;
            // On the first call hasRunOnce is false, so a fresh selection runs. After a good
            // result both IDs are set, and the next call on this instance takes the again path.
            boolean againRequest = hasRunOnce && sourceTransporterId!= null && targetTransporterId != null;
            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            if (againRequest) {
                // Re-select using the transporters locked by the previous run
                tlResult = getService().selectAndLockTransportersAgain(new SelectAndLockTransportersAgainRequest()
                        .setSourceTransporterId(sourceTransporterId)
                        .setTargetTransporterId(targetTransporterId)
                        .setSrcInfo(jobObjectRunContext.getSrcInfo())
                        .setSourceObject(sourceObject)
                        .setSourceObjects(sourceObjects)
                        .setHvType(job.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(DEFAULT_DISK_LOAD)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setJobType(job.getType())
                        .setActivity(activity)
                        .setTargetStorageVid(targetStorageVid)
                        .setStopListener(getStopListener()));
            } else {
                tlResult = getService().selectAndLockTransporters(new SelectAndLockTransportersRequest()
                        .setSrcInfo(jobObjectRunContext.getSrcInfo())
                        .setSourceObject(sourceObject)
                        .setSourceObjects(sourceObjects)
                        .setHvType(job.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(DEFAULT_DISK_LOAD)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setJobType(job.getType())
                        .setActivity(activity)
                        .setTargetStorageVid(targetStorageVid)
                        .setStopListener(getStopListener()));
            }

            // Both outcomes log the warning with the service result. Stopped is tested first, so a
            // result that is both stopped and failed returns stopped.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                // The retry flag comes from the service result, unlike the catch block, which
                // always allows a retry.
                if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse
                            .failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // Remembered for a later again request. The response is stored by class, the same way
            // getActionState reads states above.
            sourceTransporterId = tlResult.getSourceTransporter().getId();
            targetTransporterId = tlResult.getTargetTransporter().getId();
            jobObjectRunContext.addActionState(tlResult);
            // Used transporters are reported only after a fresh selection, not when re-selecting
            // with the remembered IDs.
            if(!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any throwable, including the missing-state exception, ends as a retryable failure;
            // the finally block still runs.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Set on every exit path, so the next call on this instance can take the again path
            // once both IDs exist.
            hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return this.fileLevelTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A constant weight, whatever the context.
        return CommonConstants.FILE_LEVEL_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }
}
