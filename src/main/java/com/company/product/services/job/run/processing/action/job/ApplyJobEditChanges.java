/*
 * A post-run job action that copies pending option values into their current counterparts, inside
 * one write through gr. It does this only for the change kinds that the strategy configured and
 * that the run statistics mark as applied. It then logs the applied kinds and has the job service
 * work out the edited flag again. configure must run before postRun, because an empty kind list
 * makes postRun skip. Any failure is logged and returned as a failed response.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the run, makes the job's edited settings the current ones where the run applied them: a
 * new differential tracking mode once data was copied with it, a new retention once it was applied
 * to the targets. The strategy configures which kinds of change the job applies; the job's edited
 * flag is then worked out again.
 */
@Component(ApplyJobEditChanges.BEAN_NAME)
@Scope("prototype")
public class ApplyJobEditChanges extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplyJobEditChanges";

    /**
     * Filled only by configure and kept in the order given; a kind listed twice is copied twice,
     * with the same result.
     */
    private final List<JobRunStatistics.JOB_CHANGE_TYPE> changeTypes = new ArrayList<>(2);

    /**
     * The kinds of change (JobRunStatistics.JOB_CHANGE_TYPE) this job applies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void configure(Object configuration) {
        // Clearing first makes a second configure call replace the earlier configuration of this
        // instance rather than add to it.
        changeTypes.clear();
        // Anything that is not a Collection, null included, leaves the list empty, so postRun will
        // always skip; the elements themselves are not type-checked by the cast.
        if (configuration instanceof Collection) {
            changeTypes.addAll((Collection<JobRunStatistics.JOB_CHANGE_TYPE>) configuration);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            JobRunStatistics statistics = context.getJobRunStatistics();
            // Holds only kinds that are both configured and applied. For example, configured
            // [DIFF_TRACKING, SAVEPOINT_RETENTION] with only the retention applied gives
            // [SAVEPOINT_RETENTION].
            List<JobRunStatistics.JOB_CHANGE_TYPE> applied = new ArrayList<>(2);
            for (JobRunStatistics.JOB_CHANGE_TYPE changeType : changeTypes) {
                if (statistics.isChangeApplied(changeType)) {
                    applied.add(changeType);
                }
            }
            // Nothing applied means nothing to copy, so no write is opened and the edited flag is
            // left alone.
            if (applied.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            gr.write(() -> {
                // The job from the context is reattached inside the write, so the options changed
                // below belong to this write's session.
                Job job = gr.reattach(context.getJob());
                JobOptions options = job.getJobOptions();
                for (JobRunStatistics.JOB_CHANGE_TYPE changeType : applied) {
                    switch (changeType) {
                        case DIFF_TRACKING:
                            // The edited mode becomes the current one, so the two no longer differ
                            // for this option.
                            options.setDifferentialTrackingModeCurrent(options.getDifferentialTrackingMode());
                            break;
                        case SAVEPOINT_RETENTION:
                            // All six retention counts are copied together, so the current
                            // retention always matches the edited one as a whole set.
                            options.setMaxSavepointCountCurrent(options.getMaxSavepointCount())
                                    .setKeepDayCountCurrent(options.getKeepDayCount())
                                    .setKeepWeekCountCurrent(options.getKeepWeekCount())
                                    .setKeepMonthCountCurrent(options.getKeepMonthCount())
                                    .setKeepYearCountCurrent(options.getKeepYearCount())
                                    .setKeepImmutableCountCurrent(options.getKeepImmutableCount());
                            break;
                        // Other change kinds have no current values to copy here and are passed
                        // over.
                        default:
                            break;
                    }
                }
                // A single save after the loop, so the options are written once however many kinds
                // applied.
                gr.save(options);
            });
            alerter.l7info("services.jobrunner.job.action.apply.edit.changes", applied);
            // Called only after the write has returned, once the new current values have been
            // saved.
            jobService.updateEditedFlag(context.getJob());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }
}
