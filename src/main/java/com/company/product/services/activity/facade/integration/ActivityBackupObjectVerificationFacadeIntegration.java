/*
 * Serves the activity API for the verification of backup objects. getCommonInfo loads the
 * verification row by activity id and resolves the backup object by its stored id for a display
 * name. It then merges the Activity's fields and the kind-specific type and uuid from
 * ActivityService into one ActivityDetailDto. start and stop forward to
 * ActivityBackupObjectVerificationService under the manage permission. Every failure is rethrown
 * as ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.backup.model.ActivityBackupObjectVerification;
import com.company.product.services.activity.core.integration.backup.service.ActivityBackupObjectVerificationService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Activity facade for the verification of backup objects. The source is the backup object.
 */
@Component
public class ActivityBackupObjectVerificationFacadeIntegration implements ActivityFacadeIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityBackupObjectVerificationService activityBackupObjectVerificationService;

    @Autowired
    private ActivityService activityService;

    /**
     * The read-only transaction spans the row lookup, the object resolve and the ActivityService
     * calls, so all of them read in one transaction.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            // A missing row makes the following getActivity call throw, and that surfaces as
            // ActivityServiceException.
            ActivityBackupObjectVerification specific = activityBackupObjectVerificationService.getByActivityId(activityId);
            Activity activity = specific.getActivity();
            // The backup object may no longer exist. The name then becomes null, while sourceId
            // below still reports the stored id.
            BackupObject bo = gr.get(BackupObject.class, specific.getBackupObjectId());
            String sourceName = bo == null ? null : bo.getName();
            Long sourceId = specific.getBackupObjectId();
            // The name fills the message parameter, so a deleted object yields the message with a
            // null in its place.
            String content = Lang.get("activity.backup.object.verification.content", sourceName);
            ActivitySpecificInfoDto activitySpecificInfo = activityService.getActivitySpecificInfo(activity);

            // The target is always null for this kind. Type, status and initiator go through
            // DtoHelperService into the API enums, and the initiator name is looked up from the
            // activity's user id.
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
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void start(Long activityId) throws ActivityServiceException {
        try {
            // The only work is the forward to the verification service. The manage permission is
            // checked before the call.
            activityBackupObjectVerificationService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops the activities in turn with the manual reason; a failure leaves the later ones
     * running.
     */
    @Override
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // The reason text is looked up once and reused for every id.
            String reason = Lang.get("activity.stop.generic.reason");
            // An empty list does nothing and succeeds.
            for (Long id : idList) {
                activityBackupObjectVerificationService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
