/*
 * Serves the activity screens for backups of the product's own configuration. getCommonInfo loads
 * the ActivitySelfBackup record for an activity id and flattens it and its Activity into an
 * ActivityDetailDto. start and stop pass straight through to ActivitySelfBackupService. Each
 * method that does work wraps any Throwable, unchecked errors included, in
 * ActivityServiceException, so callers see one exception type. Viewing and managing need separate
 * permissions, which @Secured checks before the method body runs.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.integration.selfbackup.service.ActivitySelfBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Activity facade for the backups of the product's own configuration. The content counts the repositories written to.
 */
@Component
public class ActivitySelfBackupFacadeIntegration implements ActivityFacadeIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivitySelfBackupService activitySelfBackupService;

    @Autowired
    private ActivityService activityService;

    /**
     * Runs in a read-only transaction that covers every lookup below, including the ones made
     * through ActivityService.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_SELF_BACKUP")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            // A null result for an unknown id fails on the next line with a NullPointerException,
            // which the catch turns into ActivityServiceException.
            ActivitySelfBackup specific = activitySelfBackupService.getByActivityId(activityId);
            Activity activity = specific.getActivity();
            // Targets is a comma-separated list: "a,b,c" counts 3, and null or "" counts 0.
            // String.split drops trailing empty pieces, so "a,b," counts 2.
            int targetCount = specific.getTargets() == null || specific.getTargets().isEmpty() ? 0 : specific.getTargets().split(",").length;
            // Source name and id are never filled for this kind of activity; they stay null in the
            // result, as does the target.
            String sourceName = null;
            Long sourceId = null;
            // The count goes both into the message lookup and into pluralFormat. pluralFormat gets
            // the looked-up text with a "{0}" placeholder appended.
            String content = RenderingUtils.pluralFormat(Lang.get("activity.backup.system.content", targetCount) + "{0}", targetCount);
            // Supplies the specific type and UUID set at the end of the builder chain.
            ActivitySpecificInfoDto activitySpecificInfo = activityService.getActivitySpecificInfo(activity);

            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(content)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(sourceName)
                    .setSourceId(sourceId)
                    .setTarget(null)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(activitySpecificInfo.getSpecificType())
                    .setSpecificUuid(activitySpecificInfo.getSpecificUuid());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    @Secured("PERMISSION_MANAGE_SELF_BACKUP")
    public void start(Long activityId) throws ActivityServiceException {
        try {
            // The service does all the work; this method only converts any Throwable it throws.
            activitySelfBackupService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops the activities in turn with the manual reason; a failure leaves the later ones
     * running.
     */
    @Override
    @Secured("PERMISSION_MANAGE_SELF_BACKUP")
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // The reason text is looked up once and shared by every id in the list.
            String reason = Lang.get("activity.stop.generic.reason");
            // An empty array stops nothing; a null array throws inside the try and comes back
            // wrapped.
            for (Long id : idList) {
                activitySelfBackupService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
