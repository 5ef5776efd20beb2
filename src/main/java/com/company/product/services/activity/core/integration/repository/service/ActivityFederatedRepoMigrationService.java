/*
 * Keeps activity records for federated backup repository migrations in step with the backup
 * service. Listener methods, registered with the alerter at startup, create a running activity
 * when a migration starts and move it to completed, stopped or failed when the matching event
 * arrives, finding the migration record by the event's uuid. Public methods find the record by
 * activity id to start or stop the migration through the backup service, report progress from the
 * repository's state info, and clean up activities left running after a crash. Nearly every method
 * wraps any Throwable in ActivityFederatedBackupRepoMigrationServiceException.
 */
package com.company.product.services.activity.core.integration.repository.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.repository.model.ActivityFederatedBackupRepoMigration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.StopMigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationStoppedUngracefully;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFailedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFinishedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStartedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStoppedEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityFederatedRepoMigrationService {
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private BackupService backupService;

    @PostConstruct
    private void init() {
        // Runs once dependencies are injected, so the annotated migration event handlers below can
        // be reached through the alerter.
        alerter.addListenersForInstance(this);
    }
    
    @EventListener
    private void onFederatedRepositoryMigrationStartedEvent(FederatedRepositoryMigrationStartedEvent event) throws ActivityFederatedBackupRepoMigrationServiceException{
        try {
            // Localized activity name, with the repository name as its only argument.
            String name = Lang.get("activity.backup.federated.repo.migration.name", new Object[]{event.getBackupRepositoryName()});
            // The event uuid stored here is the key later events and updateStatus use to find this
            // record; the repository id is taken from the event's LParam, and the backup object id
            // may be null, which start and stop treat as no object.
            ActivityFederatedBackupRepoMigration activityFederatedBackupRepoMigration = new ActivityFederatedBackupRepoMigration()
                    .setUuid(event.getUuid())
                    .setBackupRepositoryId(event.getLParam())
                    .setBackupObjectId(event.getBackupObjectId())
                    .setTotalBackupObject(event.getTotalBackupObject());
            
            Activity.INITIATOR initiator = activityService.convertFrom(event.getInitiator());
            
            // The initiating user id is passed as null when the event has no initiator user.
            activityService.createNew(name, Activity.TYPE.BACKUP_REPO_MIGRATION, Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(), activityFederatedBackupRepoMigration, initiator, event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId());
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
	@EventListener
    private void onBackupRepositoryMaintenanceFinishedEvent(FederatedRepositoryMigrationFinishedEvent event) throws ActivityFederatedBackupRepoMigrationServiceException {
        try {
            // A finished migration completes the activity with no reason text.
            updateStatus(event.getUuid(), Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
	@EventListener
    private void onBackupRepositoryMaintenanceStoppedEvent(FederatedRepositoryMigrationStoppedEvent event) throws ActivityFederatedBackupRepoMigrationServiceException {
        // Unlike the started and finished handlers this one does not wrap errors itself;
        // updateStatus already wraps them.
        updateStatus(event.getUuid(), Activity.STATUS.STOPPED, null);
    }
    
    @EventListener
    private void onBackupRepositoryMaintenanceFailedEvent(FederatedRepositoryMigrationFailedEvent event) throws ActivityFederatedBackupRepoMigrationServiceException{
    	// The failure reason is built by the event from its description and stored as the
    	// activity's reason.
    	updateStatus(event.getUuid(), Activity.STATUS.FAILED, event.getReason(event.getDescription()));
    }
    
    /**
     * Starts a migration for an existing activity by rebuilding the request from the stored
     * repository and backup object ids.
     */
    public void start(Long activityId) throws ActivityFederatedBackupRepoMigrationServiceException{
        try {
            ActivityFederatedBackupRepoMigration activity = getByActivityId(activityId);
            
            BackupRepository br = gr.get(BackupRepository.class, activity.getBackupRepositoryId());
            // Without a stored object id no lookup is made and the request carries a null backup
            // object.
            BackupObject bo = activity.getBackupObjectId() == null ? null : gr.get(BackupObject.class, activity.getBackupObjectId());
            
            MigrateFederatedRepositoryRequest request = new MigrateFederatedRepositoryRequest()
                    .setBackupObject(null)
                    .setBackupRepository(br)
                    .setBackupObject(bo);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            // Sent asynchronously and marked as user-initiated.
            request.setAsync(true);
            
            backupService.migrateFederatedRepositoryMember(request);
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    /**
     * Stops the migration tied to this activity, identifying it by the same repository, object and
     * stored uuid.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityFederatedBackupRepoMigrationServiceException{
        try {
            ActivityFederatedBackupRepoMigration activity = getByActivityId(activityId);
            
            BackupRepository br = gr.get(BackupRepository.class, activity.getBackupRepositoryId());
            BackupObject bo = activity.getBackupObjectId() == null ? null : gr.get(BackupObject.class, activity.getBackupObjectId());

            StopMigrateFederatedRepositoryRequest request = new StopMigrateFederatedRepositoryRequest()
                    .setBackupRepository(br)
                    .setBackupObject(bo)
                    .setUuid(activity.getUuid());
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);

            backupService.stopFederatedRepositoryMemberMigration(request);
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    public void remove(Long activityId) throws ActivityFederatedBackupRepoMigrationServiceException{
        try {
            // Removes only the migration record whose activity id matches; the Activity row itself
            // is not removed here.
            gr.removeByAttribute(ActivityFederatedBackupRepoMigration.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    /**
     * Looks up the record by event uuid; if none exists the dereference fails and surfaces as the
     * wrapped exception, so an event for an unknown uuid throws rather than being ignored.
     */
    private void updateStatus(String uuid, Activity.STATUS status, String reason) throws ActivityFederatedBackupRepoMigrationServiceException {
        try {
            ActivityFederatedBackupRepoMigration migration = gr.getByUuid(ActivityFederatedBackupRepoMigration.class, uuid);
            // The status is passed through DtoHelperService.convertTo into Activity.STATUS before
            // the activity is updated with the current time.
            activityService.update(migration.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason, DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    /**
     * Links the migration record to its activity before saving, so getByActivityId can find it
     * later; returns the saved record's id.
     */
    public Long createNew(Activity activity, ActivityFederatedBackupRepoMigration activityFederatedBackupRepoMigration) throws ActivityFederatedBackupRepoMigrationServiceException{
        try {
            activityFederatedBackupRepoMigration.setActivity(activity);
            return gr.save(activityFederatedBackupRepoMigration).getId();
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    /**
     * Progress comes from the repository's live state info, not from anything stored in the
     * migration record.
     */
    public int getProgress(Activity activity) throws ActivityFederatedBackupRepoMigrationServiceException {
        try {
            ActivityFederatedBackupRepoMigration migrationActivity = getByActivityId(activity.getId());
            BackupRepository br = gr.get(BackupRepository.class, migrationActivity.getBackupRepositoryId());
            
            return br.getStateInfo().getProgress();
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityFederatedBackupRepoMigrationServiceException {
        try {
            ActivityFederatedBackupRepoMigration migrationActivity = getByActivityId(activity.getId());
            
            ActivitySpecificInfoDto activitySpecificInfoDto = new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.BACKUP_REPO_MIGRATION.name())
                    .setSpecificUuid(migrationActivity.getUuid());
            
            // Progress is filled in only while the activity is running; for other statuses the DTO
            // carries just the type and uuid.
            if(activity.getStatus() == Activity.STATUS.RUNNING){
                BackupRepository br = gr.get(BackupRepository.class, migrationActivity.getBackupRepositoryId());
                activitySpecificInfoDto.setProgress(br.getStateInfo().getProgress());
            }
            
            return activitySpecificInfoDto;
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    public ActivityFederatedBackupRepoMigration getByActivityId(Long activityId) throws ActivityFederatedBackupRepoMigrationServiceException{
        try {
            // The "activity" alias lets the "activity.id" path resolve through the association;
            // cleanCrashedRunningActivity treats a null result as no record.
            return gr.getSingleByAttribute(ActivityFederatedBackupRepoMigration.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    public Activity getActivityByUuid(String activityUuid) throws ActivityFederatedBackupRepoMigrationServiceException {
        try {
            // Matches on the record's own uuid field, so no alias is needed; a missing record
            // makes the next line fail and is reported as the wrapped exception.
            ActivityFederatedBackupRepoMigration migration = gr.getSingleByAttribute(ActivityFederatedBackupRepoMigration.class, null, "uuid", activityUuid);
            return migration.getActivity();
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
    
    /**
     * Repairs one activity after an unclean shutdown: an activity with no migration record is
     * deleted, and a running one either loses its record or gets its states reset and is marked
     * failed.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityFederatedBackupRepoMigrationServiceException{
        try {
            ActivityFederatedBackupRepoMigration migrationActivity = getByActivityId(activity.getId());
            if(migrationActivity == null){
                // An activity with no migration record is removed entirely.
                gr.remove(activity);
            } else {
                // Only running activities are repaired; completed, stopped or failed ones are left
                // unchanged.
                if(activity.getStatus() == Activity.STATUS.RUNNING){
                    BackupRepository br = gr.get(BackupRepository.class, migrationActivity.getBackupRepositoryId());
                    BackupObject bo = migrationActivity.getBackupObjectId() != null ? gr.get(BackupObject.class, migrationActivity.getBackupObjectId()) : null;
                    if(br == null){
                        // When the repository no longer exists only the migration record is
                        // removed; the activity keeps its running status.
                        remove(activity.getId());
                    } else {
                        // Reset migration states left behind by the interrupted run, then mark the activity failed
                        if(StateInfo.STATUS.MIGRATING.equals(br.getStateInfo().getStatus())){
                            br.getStateInfo().setStatus(StateInfo.STATUS.NONE);
                            // Flushed immediately so the reset state is written before the alarm
                            // and activity update that follow.
                            gr.saveAndFlush(br.getStateInfo());
                        }
                        // The backup object is reset only when one was stored and found and it is
                        // still marked as migrating.
                        if(bo != null && BackupObjectStateInfo.STATUS.MIGRATING.equals(bo.getStateInfo().getStatus())){
                            bo.getStateInfo().setStatus(BackupObjectStateInfo.STATUS.NONE);
                            gr.saveAndFlush(bo.getStateInfo());
                        }
                        // The alarm carries the migration uuid with the repository and the backup
                        // object, which may be null.
                        alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION, new BackupMigrationStoppedUngracefully(migrationActivity.getUuid(), br, bo));
                        // Marks the activity failed with a localized message and the current time.
                        activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
                    }
                }
            }
        } catch (Throwable t) {
            throw new ActivityFederatedBackupRepoMigrationServiceException(t);
        }
    }
}
