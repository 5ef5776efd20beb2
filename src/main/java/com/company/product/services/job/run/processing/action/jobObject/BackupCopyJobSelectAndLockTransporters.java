/*
 * Picks and locks the transporters for each backup copy or tape recovery job object. run looks up
 * the transporter of the source backup's repository and the transporter of the target storage
 * repository, and hands both to BackupCopySelectAndLockTransporterService. All three phases read
 * the job-level ManageTransporterLoadState from the parent run context. Its map from source object
 * VID to LoadResult supplies the request id that cleanup and post run use to remove or cancel the
 * load. run needs that state to exist, while post run accepts its absence. Every phase reports any
 * Throwable and returns a failed response marked as retryable.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.BackupCopySelectAndLockTransporterService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects and locks the transporters of the source and target repositories of a backup copy job object.
 * The cleanup removes the transporter load again, the post run cancels a still waiting load request.
 */
@Component(BackupCopyJobSelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class BackupCopyJobSelectAndLockTransporters extends AbstractJobObjectAction implements
SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {
    public static final String BEAN_NAME = "BackupCopyJobSelectAndLockTransporters";

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    private BackupCopySelectAndLockTransporterService backupCopySelectAndLockTransporterService;

    /**
     * Job types accepted by all three phases; each phase calls assertSupportedJob with this set
     * before touching the load state.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);
            // The load state belongs to the whole job run, so it is read from the parent context
            // rather than the job object context.
            ManageTransporterLoadState transporterLoadState = jobRunContext
                    .getActionState(ManageTransporterLoadState.class);
            if (transporterLoadState == null) {
                // The JobRunnerException is caught below, so a missing state ends as a retryable
                // failure, not a hard stop.
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }
            // A copy from or to a federated repository succeeds without selecting any transporter.
            // This check comes after the state check, so a missing state still fails such a copy.
            if (jobObjectRunContext.isBackupCopyFromOrToFederatedRepository()) {
                return RunJobObjectActionResponse.succeeded();
            }
            // The source object is reattached through gr before its source VID and target storage
            // VID are read.
            final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            final BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
            final BackupRepository targetBr = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());

            // The two sides are reached differently: the source transporter comes from the
            // repository of the source backup object, the target transporter directly from the
            // target storage repository.
            final TransporterHost sourceTransporter = gr.reattach(sourceBo.getRepository()).getTransporterHost();
            final TransporterHost targetTransporter = targetBr.getTransporterHost();
            // The service's response is returned as it is, so its status and retry flag decide the
            // outcome of this phase.
            return backupCopySelectAndLockTransporterService.selectAndLockTransporter(request, sourceTransporter, targetTransporter);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The weight comes from a shared constant, not from the job object context passed in.
        return CommonConstants.BACKUP_COPY_JOB_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);
            // Unlike run and postRun, this reads the state without a null check. A missing
            // state ends in the catch as a retryable failure.
            ManageTransporterLoadState transporterLoadState = jobRunContext
                    .getActionState(ManageTransporterLoadState.class);

            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // The map is keyed by the VID of the reattached source object. A source object with no
            // entry means no load to remove, and the cleanup still succeeds.
            final LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            if (loadResult != null) {
                // The load is removed by the request id stored in the LoadResult, not by
                // transporter.
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);
            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Unlike the cleanup, post run tolerates a missing load state and then succeeds
            // without doing anything. It also reads the source object without reattaching it.
            ManageTransporterLoadState transporterLoadState = jobRunContext
                    .getActionState(ManageTransporterLoadState.class);
            if (transporterLoadState != null) {
                final LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
                if (loadResult != null) {
                    // Here the waiting request is cancelled, whereas the cleanup removes the load
                    // itself; both use the same request id from the map.
                    transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
