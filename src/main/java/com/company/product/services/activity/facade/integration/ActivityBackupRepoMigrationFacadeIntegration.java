/*
 * Supplies detail and control operations for federated backup repository migration activities, as
 * one ActivityFacadeIntegration implementation. getCommonInfo loads the migration record by
 * activity id, then the backup repository that record names. It combines these with the record's
 * Activity and that activity's specific info into an ActivityDetailDto. Start and stop delegate to
 * ActivityFederatedRepoMigrationService, and failures are wrapped in ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.repository.model.ActivityFederatedBackupRepoMigration;
import com.company.product.services.activity.core.integration.repository.service.ActivityFederatedRepoMigrationService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityBackupRepoMigrationFacadeIntegration implements ActivityFacadeIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityFederatedRepoMigrationService activityFederatedRepoMigrationService;

    @Autowired
    private ActivityService activityService;

    /**
     * Runs in a read-only transaction and adds a repository view permission on top of the facade's
     * activity permission.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            // The Activity is taken from the migration record, not loaded separately by id as the
            // facade does.
            ActivityFederatedBackupRepoMigration migrationActivity = activityFederatedRepoMigrationService.getByActivityId(activityId);
            Activity activity = migrationActivity.getActivity();

            BackupRepository br = gr.get(BackupRepository.class, migrationActivity.getBackupRepositoryId());

            ActivitySpecificInfoDto activitySpecificInfo = activityService.getActivitySpecificInfo(activity);

            // The localized text receives the total backup object count, then gets "{0}" appended.
            // That result goes to pluralFormat with the same count.
            String content = RenderingUtils.pluralFormat(Lang.get("activity.backup.federated.repo.migration.content", migrationActivity.getTotalBackupObject()) + "{0}", migrationActivity.getTotalBackupObject());

            // Source is the repository's name and id, the target is always null, and specific type
            // and uuid come from ActivityService.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(content)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(br.getName())
                    .setSourceId(br.getId())
                    .setTarget(null)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(activitySpecificInfo.getSpecificType())
                    .setSpecificUuid(activitySpecificInfo.getSpecificUuid());
        } catch (Throwable t) {
            // Any Throwable, including a missing record or repository, leaves as
            // ActivityServiceException.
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
            activityFederatedRepoMigrationService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // One localized generic reason is fetched once and reused for every id, together with
            // the MANUAL stop reason.
            String reason = Lang.get("activity.stop.generic.reason");

            // Ids stop in order. The first failure ends the loop, and migrations stopped before it
            // stay stopped.
            for (Long id : idList) {
                activityFederatedRepoMigrationService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
