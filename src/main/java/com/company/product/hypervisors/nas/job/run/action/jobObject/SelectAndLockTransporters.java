/*
 * Picks and locks the source and target transporters for one NAS backup job object. It reads
 * detection and load state that earlier steps stored in the job run context and reports WAITING.
 * It then asks the NAS selection service either for a fresh selection or for a reselect of the
 * pair it remembered from its previous run. After a success the chosen ids are kept in instance
 * fields and the result is stored on the job-object context for later actions. RUNNING is reported
 * on every exit.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.job.run.action.transporter.NasTransporterSelectionService;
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

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "NasSelectAndLockTransporters";

    @Autowired
    protected NasTransporterSelectionService nasTransporterSelectionService;

    /**
     * Only BACKUP jobs pass assertSupportedJob.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
    /**
     * Passed as the disk count for every selection, so each job object counts as a load of one.
     */
    private static final int DEFAULT_DISK_LOAD = 1;
    /**
     * Set in the finally block after any run, whether it succeeded, failed or threw.
     */
    private boolean hasRunOnce = false;
    /**
     * Ids from the last selection that was neither failed nor stopped; they stay null until such a
     * result arrives.
     */
    private Long sourceTransporterId = null;
    private Long targetTransporterId = null;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // Anything thrown here or later in the try ends in the catch, which returns a
            // retryable failure.
            assertSupportedJob(job, getSupportedJobTypes());
            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            // Without load state no selection is possible, so this throws JobRunnerException,
            // which the catch turns into a retryable failure.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Load for this job object is looked up by its source object's vid in the load state's
            // per-source-object results.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            // WAITING is reported before selection, which may have to wait for transporters, and
            // finally switches the state back to RUNNING.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);
            // Example: a first run has hasRunOnce false, so it makes a fresh request. If that run
            // failed before ids were stored, the ids stay null and the next run is fresh again.
            // After a success with ids 5 and 9 and an unchanged target repository, the next run
            // reselects 5 and 9. A changed repository always forces a fresh selection.
            boolean againRequest = hasRunOnce && this.sourceTransporterId != null && this.targetTransporterId != null && !changeTargetRepo;
            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            SelectAndLockTransportersResponse tlResult;

            // The reselect request carries the two remembered ids; otherwise it is filled exactly
            // like the fresh request below.
            if (againRequest) {
                tlResult = getService().selectAndLockTransportersAgain(
                        new SelectAndLockTransportersAgainRequest()
                                .setSourceTransporterId(this.sourceTransporterId)
                                .setTargetTransporterId(this.targetTransporterId)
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
                                .setStopListener(getStopListener())
                );
            } else {
                tlResult = getService().selectAndLockTransporters(
                        new SelectAndLockTransportersRequest()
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
                                .setStopListener(getStopListener())
                );
            }

            // Stopped is checked before failed, and the warning with the result is logged in
            // either case. A failed response takes its retry flag from the service.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }
            // Ids are only stored after a result that is neither failed nor stopped, and they feed
            // the next run's reselect.
            this.sourceTransporterId = tlResult.getSourceTransporter().getId();
            this.targetTransporterId = tlResult.getTargetTransporter().getId();
            // Stored on the job-object context so later actions can read it with getActionState.
            jobObjectRunContext.addActionState(tlResult);

            // Used transporters are reported only for a fresh selection; a reselect reuses the
            // pair from an earlier run.
            if (!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(
                        tlResult.getSourceTransporter(),
                        tlResult.getTargetTransporter()
                );
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any throwable is logged and turned into a failed response that allows a retry.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs on every exit path, including the early returns above, so a later run of this
            // instance can make a reselect and the step never stays WAITING.
            this.hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return nasTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The run weight is a fixed constant and does not depend on the context.
        return CommonConstants.NAS_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

}
