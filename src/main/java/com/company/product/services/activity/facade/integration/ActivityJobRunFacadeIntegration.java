/*
 * Builds the activity-detail summary for an activity that runs a job, and starts or stops such
 * runs. getCommonInfo goes from the activity's run record to its job execution and job, then
 * renders a content line of the form "count + pluralized noun". That count comes from the run
 * record, or, when it is absent, from the job's site recovery actions or its JobObject instances.
 * Access is decided by PreAuthorize expressions on a JobSecurityCheckService bean, and start and
 * stop also need the ad-hoc job license. All failures are rethrown wrapped in
 * ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityJobRunFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityJobRunService activityJobRunService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("@JobSecurityCheckService.canViewActivityJob(authentication, #activityId)")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            // The activity is reached through the run record, which also supplies the job
            // execution id and the optional item count.
            ActivityJobRun ajr = activityJobRunService.getByActivityId(activityId);
            Activity activity = ajr.getActivity();
            JobExecution jobExecution = gr.get(JobExecution.class, ajr.getJobExecutionId());
            Job job = jobExecution.getJob();
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);
            String content = getContent(job, ajr.getItemCount());

            // Source and target text stay null; the execution id (as a string) and the job id go
            // into targetId and sourceId instead.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(content)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setTarget(null)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setSpecificType(asid.getSpecificType())
                    .setSpecificUuid(asid.getSpecificUuid())
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setTargetId(jobExecution.getId().toString())
                    .setSourceId(job.getId());
        } catch (Throwable t) {
            // Throwable is wrapped, so errors from the lookups or from rendering reach callers as
            // ActivityServiceException.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId)
            throws ActivityServiceException {
        // This integration returns null instead of building a detailed DTO.
        return null;
    }

    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunActivityJob(authentication, #activityId)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunListActivityJob(authentication, #idList)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // The localized reason is read once and passed with MANUAL to each stop, in array
            // order. A failure ends the loop and leaves earlier ids stopped.
            final String reason = Lang.get("activity.stop.generic.reason");
            for (final Long id : idList) {
                activityJobRunService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * itemCount may be null; it is filled in here and only used to format the returned text.
     */
    private String getContent(Job job, Integer itemCount) {
        String content;
        switch (job.getType()) {
        case SITE_RECOVERY:
            // Without a stored count, the count is the number of site recovery actions of the job.
            // If that lookup throws its service exception, the count falls back to 0 so the detail
            // view still renders.
            if (itemCount == null) {
                try {
                    List<SiteRecoveryAction> allSiteRecoveryActions = siteRecoveryActionService.getByJob(job);
                    itemCount = allSiteRecoveryActions.size();
                } catch (SiteRecoveryActionServiceException e) {
                    itemCount = 0;
                }
            }
            // "{0}" is appended to the localized text so pluralFormat can pick the plural form for
            // the count.
            content = RenderingUtils.pluralFormat(Lang.get("activity.site.recovery.action", itemCount) + "{0}", itemCount);
            break;
        default:
            // For every other job type, a missing count is the number of JobObject instances whose
            // job attribute is this job.
            itemCount = itemCount == null
                    ? gr.getInstanceCount(JobObject.class, null, new Object[] { "job", job })
                    : itemCount;
            JobTypeDescriptor descriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, job.getHvType());
            // Backup-copy jobs use their own localized noun. Other types use the source-object
            // name that the descriptor gives for the job's hypervisor type. A count of 3 renders
            // as "3 " followed by the plural form.
            content = itemCount + " "+((Job.TYPE.BACKUP_COPY.equals(job.getType()))?RenderingUtils.pluralFormat(Lang.get("activity.backup.copy.content")+"{0}",itemCount):RenderingUtils.pluralFormat(descriptor.getSourceObject(true) + "{0}", itemCount));
            break;
        }
        return content;
    }
}
