/*
 * Runs after a job run to apply a pending merge: it reads the merge slot of the run's job, and
 * when the slot holds a source job vid, it asks the job service to merge that job into the run's
 * job. Whatever happens, the slot is cleared afterwards in its own write. Failures never leave
 * postRun; they are logged, raised as a merge-slot-failed alarm and reported as a skipped result.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.events.JobMergeSlotFailedAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of the bean its own instance, so the inherited activity field
 * is not shared between lookups.
 */
@SuppressWarnings("unused")
@Component(ApplyMergeJobSlot.BEAN_NAME)
@Scope("prototype")
public class ApplyMergeJobSlot extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplyMergeJobSlot";

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobObjectService jobObjectService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // Catches Throwable, so every outcome returns a response: succeeded after a merge, skipped
        // with a message when the slot is empty, or skipped with the error's description on
        // failure.
        try {
            JobRunContext jobRunContext = request.getContext();
            Job targetJob = jobRunContext.getJob();
            String sourceJobVid = getMergeJobSlotContents(targetJob);
            RunJobActionResponse result;
            if (sourceJobVid != null) {
                applyMergeJob(sourceJobVid, targetJob.getId());
                result = RunJobActionResponse.succeeded();
            } else {
                result = RunJobActionResponse.skipped(Lang.get("services.job.running.merge.empty.skip"));
            }
            return result;
        } catch (Throwable t) {
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobMergeSlotFailedAlarm(request.getContext().getJob()));
            return RunJobActionResponse.skipped(Utils.getDescription(t));
        } finally {
            // Runs on every path, including after an error, so a later postRun finds the slot
            // empty unless it is set again.
            emptyJobMergeSlot(request.getContext().getJob());
        }
    }

    private String getMergeJobSlotContents(Job job) throws Exception {
        // The slot is read from the job reattached inside a read closure, not from the passed
        // instance; an empty slot yields null, which postRun treats as nothing to merge.
        return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localTargetJob = gr.reattach(job);
                if (localTargetJob.getMergeJobSlot() == null)
                    return null;
                else
                    return (T) localTargetJob.getMergeJobSlot();
            }
        });
    }

    private void applyMergeJob(String sourceJobVid, Long targetJobId) throws JobServiceException {
        // The slot holds a vid, which is converted to an id here; a JobServiceException from
        // mergeJob reaches postRun's catch.
        MergeJobServiceRequest request = new MergeJobServiceRequest(
                InventoryTypeService.getIdFromVid(sourceJobVid),
                targetJobId);
        jobService.mergeJob(request);
    }

    private void emptyJobMergeSlot(Job job) {
        // Errors are logged and swallowed, since an exception thrown from postRun's finally block
        // would replace the response postRun returns.
        try {
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                localJob.setMergeJobSlot(null);
                gr.saveAndFlush(localJob);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
