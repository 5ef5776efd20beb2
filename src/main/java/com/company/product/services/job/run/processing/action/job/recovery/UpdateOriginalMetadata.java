/*
 * Marks the original locations of a VMware VM recovery job's source objects once their savepoints
 * are confirmed to carry metadata. The action loads the job execution and skips unless the job has
 * original locations, is a VMware job and is a VM recovery. For each source object, taken in the
 * job's resolved execution order, it selects a savepoint, reads that savepoint's metadata and logs
 * it. It then updates the job object's original location only when that metadata exists. All of
 * this runs in one read-write transaction, and any throwable is logged and returned as a failed
 * response instead of being rethrown.
 */
package com.company.product.services.job.run.processing.action.job.recovery;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.savepoint.core.VmwareSavepointMetadata;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Update the original location for recovery job type along with the VM metadata when  {@link CommonConstants.HvType.VMWARE}
 *
 */
@Component(UpdateOriginalMetadata.BEAN_NAME)
@Scope("prototype")
public class UpdateOriginalMetadata extends AbstractJobAction implements SupportsMainRun {

    /**
     * Serves as the Spring component name, so the action can be looked up by this string; the
     * prototype scope gives each lookup a fresh instance.
     */
    public static final String BEAN_NAME = "UpdateOriginalMetadata";

    @Autowired
    private JobService jobService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private JobObjectService jobObjectService;

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public RunJobActionResponse run(RunJobActionRequest request) {

        try {
            JobRunContext context = request.getContext();
            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            Job job = jobExecution.getJob();

            // All three conditions must hold to continue: a null or empty original-locations
            // string, another hypervisor type or another job type each returns skipped before any
            // savepoint is touched.
            if (StringUtils.isEmpty(job.getOriginalLocations()) ||
                    job.getHvType() != CommonConstants.HvType.VMWARE ||
                    job.getType() != Job.TYPE.RECOVERY_VMS) {
                return RunJobActionResponse.skipped();
            }

            alerter.l7info("vmware.services.jobrunner.jo.action.original.recovery");
            // Follows the order the job service resolves, not the stored order, so updates happen
            // in the same sequence the job processes its objects.
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);

            for (int i = 0; i < orderedList.size(); i++) {

                SourceObject sourceObject = orderedList.get(i);
                // The source vid must resolve to an existing inventory item that is a backup
                // object; otherwise the cast or the lookup throws and the whole action reports
                // failure.
                BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

                // The parsed pair is null when there is no usable savepoint vid, and the null is
                // passed on as the savepoint id.
                Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());

                // A source object without a savepoint vid takes the newest savepoint.
                SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(
                        (spInfo == null ? null : spInfo.getTwo()), sourceItem, false);

                Savepoint savePoint = spSelectionResult.getSavepoint();
                // The cast assumes a VMware savepoint, which the hypervisor check above is meant
                // to guarantee.
                VmwareSavepointMetadata metaData = (VmwareSavepointMetadata) savepointService.getSavepointMetadata(savePoint);
                alerter.l7info("vmware.services.jobrunner.jo.action.original.sp.metadata",
                        com.company.product.utils.StringUtils.toString(metaData));

                if (metaData != null) {
                    // Each source object is cast to a job object here, so any other subtype makes
                    // the action fail.
                    jobObjectService.updateOriginalLocation((JobObject) sourceObject);
                }
            }

            return RunJobActionResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }

    }

    /**
     * The weight is always 1, whatever the run context.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
