/*
 * Turns a job execution's retention settings into one localized, comma-separated text. Custom
 * keep-savepoint type and count come from the execution; if it has no type but names a schedule,
 * both values come from that schedule when it exists. A type with a count above zero selects the
 * custom rendering. Otherwise per-unit counts from the job options are rendered. Both helpers
 * append fragments to a shared list that is joined with ", ".
 */
package com.company.product.services.job.summary.facade.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RenderJobExecutionRetentionPolicyOperation {

    @Autowired
    private GenericResolver gr;

    public String run(JobExecution jobExecution, JobOptions jobOptions) {
        final List<String> result = new ArrayList<>();
        boolean useModern = false;
        // These may be replaced below by the schedule's values, so the later checks see whichever
        // source won.
        JobScheduleConstants.CustomKeepSavepointType spType = jobExecution.getCustomKeepSavepointType();
        Integer spCounts = jobExecution.getCustomKeepSavepointCount();
        // Without own retention settings, take them from the execution's schedule if it still exists.
        if (jobExecution.getJobExecutionScheduleId() != null && spType == null) {
            JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, jobExecution.getJobExecutionScheduleId());
            if (schedule != null) {
                spType = schedule.getCustomKeepSavepointType();
                spCounts = schedule.getCustomKeepSavepointCount();
            }
            if (spType != null && spCounts != null && spCounts > 0) {
                useModern = true;
            }
        } else if (spType != null && spCounts != null && spCounts > 0) {
            useModern = true;
        }

        if (useModern) {
            renderForModernRetention(spType, spCounts, result);
        } else {
            renderForLegacyRetention(jobOptions, result);
        }

        // With no fragments, for example legacy rendering where every option is null, the result
        // is an empty string.
        return String.join(", ", result);
    }

    /**
     * Adds one fragment per non-null option in a fixed order: max savepoint count, days, weeks,
     * months, years, immutable. Each keep fragment receives the count and a pluralized unit word.
     */
    private void renderForLegacyRetention(JobOptions jobOptions, List<String> result) {
        String cksTypeFormat = "";
        if (jobOptions.getMaxSavepointCount() != null)
            result.add(Lang.get("service.rendering.schedule.keep.max.count", jobOptions.getMaxSavepointCount()));
        if (jobOptions.getKeepDayCount() != null) {
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.DAY") + "{0}", jobOptions.getKeepDayCount());
            result.add(Lang.get("service.rendering.savepoint.daily", jobOptions.getKeepDayCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepWeekCount() != null) {
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.WEEK") + "{0}", jobOptions.getKeepWeekCount());
            result.add(Lang.get("service.rendering.savepoint.weekly", jobOptions.getKeepWeekCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepMonthCount() != null) {
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.MONTH") + "{0}", jobOptions.getKeepMonthCount());
            result.add(Lang.get("service.rendering.savepoint.monthly", jobOptions.getKeepMonthCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepYearCount() != null) {
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.YEAR") + "{0}", jobOptions.getKeepYearCount());
            result.add(Lang.get("service.rendering.savepoint.yearly", jobOptions.getKeepYearCount(), cksTypeFormat));
        }
        if (jobOptions.getKeepImmutableCount() != null) {
            // The immutable count is expressed in days, so it reuses the day unit word.
            cksTypeFormat = RenderingUtils.pluralFormat(Lang.get("service.rendering.DAY") + "{0}", jobOptions.getKeepImmutableCount());
            result.add(Lang.get("service.rendering.schedule.keep.immutable.count", jobOptions.getKeepImmutableCount(), cksTypeFormat));
        }
    }

    /**
     * Produces at most one fragment. When both type and count are present, the custom key takes
     * precedence over the per-unit keys chosen in the switch.
     */
    private void renderForModernRetention(JobScheduleConstants.CustomKeepSavepointType spType,
                                          Integer spCounts, List<String> result) {
        String keepSavepointFormat = "";
        if(spCounts != null && spType != null)
            keepSavepointFormat = "service.rendering.savepoint.custom";
        // A missing type yields the localized no-info text instead of a count.
        if (spType == null) {
            result.add(Lang.get("service.rendering.schedule.no.info"));
        }
        else {
            String cksTypeFormat = "";
            switch (spType) {
                case DAYS:
                    cksTypeFormat = Lang.get("service.rendering.DAY");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ?
                            "service.rendering.savepoint.daily" : keepSavepointFormat;
                    break;
                case WEEKS:
                    cksTypeFormat = Lang.get("service.rendering.WEEK");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ?
                            "service.rendering.savepoint.weekly" : keepSavepointFormat;
                    break;
                case MONTHS:
                    cksTypeFormat = Lang.get("service.rendering.MONTH");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ?
                            "service.rendering.savepoint.monthly" : keepSavepointFormat;
                    break;
                case YEARS:
                    cksTypeFormat = Lang.get("service.rendering.YEAR");
                    keepSavepointFormat = keepSavepointFormat.isEmpty() ?
                            "service.rendering.savepoint.yearly" : keepSavepointFormat;
                    break;
                default:
                    // Any type outside the four handled units fails with
                    // FeatureNotSupportedException instead of rendering partial text.
                    throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + spType);
            }
            // Example: WEEKS with count 4 passes the week word plus a {0} placeholder and 4 to
            // pluralFormat, and its result fills the key's second argument next to 4.
            cksTypeFormat = RenderingUtils.pluralFormat(cksTypeFormat + "{0}", spCounts);
            result.add(Lang.get(keepSavepointFormat, spCounts, cksTypeFormat));
        }
    }
}
