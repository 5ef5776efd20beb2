/*
 * Serves the activity API for the maintenance of backup repositories. getCommonInfo loads the
 * maintenance row by activity id and resolves the repository for its name. It picks the content
 * message by the maintenance type and fills an ActivityDetailDto from the Activity and
 * ActivityService. start and stop forward to ActivityBackupRepoMaintenanceService under the manage
 * permission. Any failure comes back as ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.repository.model.ActivityBackupRepoMaintenance;
import com.company.product.services.activity.core.integration.repository.service.ActivityBackupRepoMaintenanceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Activity facade for the maintenance of backup repositories: verification, space reclaim and self-healing. The source is the repository.
 */
@Component
public class ActivityBackupRepoMaintenanceFacadeIntegration implements ActivityFacadeIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityBackupRepoMaintenanceService activityBackupRepoMaintenanceService;

    @Autowired
    private ActivityService activityService;

    /**
     * The read-only transaction covers every lookup below, and viewing needs only
     * PERMISSION_VIEW_REPOSITORIES.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            // If no row exists, the next line throws a NullPointerException, which is wrapped like
            // every other failure.
            ActivityBackupRepoMaintenance specific = activityBackupRepoMaintenanceService.getByActivityId(activityId);
            Activity activity = specific.getActivity();
            // The repository may be gone. Its name then shows as null, while the stored id is
            // still reported as sourceId.
            BackupRepository br = gr.get(BackupRepository.class, specific.getBackupRepositoryId());
            String sourceName = br == null ? null : br.getName();
            Long sourceId = specific.getBackupRepositoryId();
            // The key ends in the lowercased type name: SPACE_RECLAIM gives
            // "activity.backup.repo.maintenance.content.space_reclaim". A null type throws here
            // and is wrapped, and each new TYPE constant needs its own key.
            String content = Lang.get("activity.backup.repo.maintenance.content." + specific.getType().name().toLowerCase());
            ActivitySpecificInfoDto activitySpecificInfo = activityService.getActivitySpecificInfo(activity);

            // The target is always null for maintenance. The activity enums are mapped to API
            // enums through DtoHelperService, and the initiator name is looked up by user id.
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

    /**
     * Maintenance has no detailed view, so null is always returned, with no permission check.
     */
    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void start(Long activityId) throws ActivityServiceException {
        try {
            // This is a plain forward, done after the manage permission is checked.
            activityBackupRepoMaintenanceService.start(activityId);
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
            // One reason text serves every id in the call.
            String reason = Lang.get("activity.stop.generic.reason");
            // With no ids given, the loop does nothing and the call succeeds.
            for (Long id : idList) {
                activityBackupRepoMaintenanceService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
