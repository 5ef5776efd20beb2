/*
 * Keeps activity records in step with backup repository maintenance. Event handlers, registered at
 * startup, create a running activity when maintenance starts and move it to completed, stopped or
 * failed as later events arrive; they also delete records when a repository is removed. Each
 * maintenance record is linked to its activity and holds the repository id, the maintenance type
 * and a uuid shared with the events. Status events find the activity through that uuid, while
 * public callers (start, stop, progress, cleanup) find the repository through the activity id.
 * Every failure, checked or unchecked, leaves as the service exception wrapping the cause.
 */
package com.company.product.services.activity.core.integration.repository.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.repository.model.ActivityBackupRepoMaintenance;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFinishedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStoppedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityBackupRepoMaintenanceService {
    @Autowired
    @Qualifier("AlerterBackup")
    //use backup alerter instance for events coming from backups
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private BackupService backupService;



    @PostConstruct
    private void init() {
        // Hands this bean to the backup alerter so that its @EventListener methods are registered;
        // the handlers below are private and have no other caller in this class.
        alerter.addListenersForInstance(this);
    }



    @EventListener
    private void onBackupRepositoryMaintenanceStartedEvent(BackupRepositoryMaintenanceStartedEvent event) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            // The display name is a localized template filled with the event's action text and the
            // repository name.
            String name = Lang.get("activity.backup.repo.maintenance.name",event.getActionText(),event.getBackupRepositoryName());
            // The event uuid is stored so that later finished, stopped and failed events for the
            // same run can find this record in updateStatus; the event's lParam becomes the
            // repository id.
            ActivityBackupRepoMaintenance activityBackupRepoMaintenance = new ActivityBackupRepoMaintenance()
                    .setUuid(event.getUuid())
                    .setBackupRepositoryId(event.getLParam())
                    .setType(DtoHelperService.convertTo(ActivityBackupRepoMaintenance.TYPE.class,event.getAction()))
                    .setInterruptSpaceReclaim(event.getInterruptSpaceReclaim())
            ;
            Activity.INITIATOR initiator = activityService.convertFrom(event.getInitiator());

            // The activity starts as RUNNING at the current time; the initiator user id is null
            // when the event carries no initiating user.
            activityService.createNew(name,Activity.TYPE.BACKUP_REPO_MAINTENANCE, Activity.STATUS.RUNNING,
                    DatetimeUtils.getCurrentDatetime(),activityBackupRepoMaintenance,initiator,event.getInitiatorUser()==null ? null : event.getInitiatorUser().getUserId());

        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }

    @EventListener
    private void onBackupRepositoryMaintenanceFinishedEvent(BackupRepositoryMaintenanceFinishedEvent event) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            // Completion carries no reason text.
            updateStatus(event.getUuid(), Activity.STATUS.COMPLETED,null);
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }

    @EventListener
    private void onBackupRepositoryMaintenanceStoppedEvent(BackupRepositoryMaintenanceStoppedEvent event) throws ActivityBackupRepoMaintenanceServiceException {
        // No try block here because updateStatus already wraps every failure in the service
        // exception.
        updateStatus(event.getUuid(),Activity.STATUS.STOPPED,null);
    }

    @EventListener
    private void onBackupRepositoryMaintenanceFailedEvent(BackupRepositoryMaintenanceFailedAlarm event) throws ActivityBackupRepoMaintenanceServiceException {
        // The failure reason comes from the alarm's description and is stored on the activity with
        // the FAILED status.
        updateStatus(event.getUuid(),Activity.STATUS.FAILED, event.getReason(event.getDescription()));
    }

    @EventListener
    private void onBackupRepositoryRemovedEvent(BackupRepositoryRemovedEvent event) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            // Deletes every maintenance record whose backupRepositoryId matches the removed
            // repository, so no record keeps pointing at it.
            gr.removeByAttribute(ActivityBackupRepoMaintenance.class,null, "backupRepositoryId",event.getBackupRepositoryId());
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }



    /**
     * Starts maintenance again for an existing activity: it looks up the record and its
     * repository, then asks the backup service whether maintenance may start, and gives up
     * silently if anything blocks. A missing record raises a null dereference, which leaves
     * wrapped.
     */
    public void start(Long activityId) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            ActivityBackupRepoMaintenance abrm = getByActivityId(activityId);
            BackupRepository br = gr.get(BackupRepository.class, abrm.getBackupRepositoryId());

            OperationCheckResponse ocr= backupService.canStartMaintenance(br);
            // A null and an empty blocking list both allow the start; a non-empty list skips it
            // with no error.
            if (ocr.getBlockingItems() == null || ocr.getBlockingItems().size()==0) {
                // Exactly one mode flag is set from the stored type; for example, SPACE_RECLAIM
                // gives spaceReclaim true and selfHealing and verifyBackups false.
                StartMaintenanceRequest startMaintenanceRequest = new StartMaintenanceRequest()
                        .setBr(br)
                        .setInterruptSpaceReclaim(abrm.getInterruptSpaceReclaim())
                        .setSelfHealing(ActivityBackupRepoMaintenance.TYPE.SELF_HEAL==abrm.getType())
                        .setSpaceReclaim(ActivityBackupRepoMaintenance.TYPE.SPACE_RECLAIM==abrm.getType())
                        .setVerifyBackups(ActivityBackupRepoMaintenance.TYPE.VERIFICATION==abrm.getType());
                // The request is marked user-initiated and asynchronous, so startMaintenance is
                // asked to run it without the caller waiting for the maintenance itself.
                startMaintenanceRequest.setInitiator(AbstractRequest.INITIATOR.USER);
                startMaintenanceRequest.setAsync(true);
                backupService.startMaintenance(startMaintenanceRequest);
            }
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }

    /**
     * Asks the backup service to stop maintenance on the repository tied to this activity;
     * reasonDescription becomes the request's reason text.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            ActivityBackupRepoMaintenance abrm = getByActivityId(activityId);
            BackupRepository backupRepository = gr.get(BackupRepository.class, abrm.getBackupRepositoryId());

            // The cast is needed because setAsync returns a more general request type than
            // StopMaintenanceRequest.
            StopMaintenanceRequest request = (StopMaintenanceRequest) new StopMaintenanceRequest(backupRepository)
                                .setReason(reasonDescription).setAsync(true);
            backupService.stopMaintenance(request);
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            // Deletes by the nested "activity.id" path, removing the maintenance record but not
            // the activity itself.
            gr.removeByAttribute(ActivityBackupRepoMaintenance.class,null, "activity.id",activityId);
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }



    /**
     * Finds the record by the event uuid and updates its activity with the new status, optional
     * reason and the current time; an unknown uuid fails on getActivity and leaves wrapped.
     */
    private void updateStatus(String uuid,Activity.STATUS status,String reason) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            ActivityBackupRepoMaintenance activityBackupRepoMaintenance = gr.getByUuid(ActivityBackupRepoMaintenance.class, uuid);
            activityService.update(activityBackupRepoMaintenance.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class,status),reason,
                    DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }

    /**
     * Links the record to the given activity before saving; the saved instance returned by save is
     * used, so its generated id is the one returned.
     */
    public Long createNew (Activity activity, ActivityBackupRepoMaintenance activityBackupRepoMaintenance) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            activityBackupRepoMaintenance.setActivity(activity);
            activityBackupRepoMaintenance=gr.save(activityBackupRepoMaintenance);
            return activityBackupRepoMaintenance.getId();
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }

    /**
     * Progress is read live from the repository's state info rather than stored on the activity; a
     * missing record or repository fails and leaves wrapped.
     */
    public int getProgress(Activity activity) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            ActivityBackupRepoMaintenance abrm = getByActivityId(activity.getId());
            BackupRepository br = gr.get(BackupRepository.class, abrm.getBackupRepositoryId());
            return br.getStateInfo().getProgress();
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }

    /**
     * Unlike getProgress, this method tolerates a missing record by leaving the uuid null, and
     * fills progress only while the activity is RUNNING.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            ActivityBackupRepoMaintenance abrm = getByActivityId(activity.getId());
            ActivitySpecificInfoDto activitySpecificInfoDto = new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.BACKUP_REPO_MAINTENANCE.name())
                    .setSpecificUuid(abrm == null ? null : abrm.getUuid())
            ;
            if (abrm != null && activity.getStatus()== Activity.STATUS.RUNNING) {
                BackupRepository br = gr.get(BackupRepository.class, abrm.getBackupRepositoryId());
                activitySpecificInfoDto.setProgress(br.getStateInfo().getProgress());
            }

            return activitySpecificInfoDto;
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }


    public ActivityBackupRepoMaintenance getByActivityId(Long activityId) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            // The "activity" alias lets the restriction reach the linked activity's id; callers
            // here treat a null result as no record.
            return gr.getSingleByAttribute(ActivityBackupRepoMaintenance.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }


    /**
     * Settles an activity left running after an unclean stop. With no maintenance record, the
     * whole activity is deleted. With a record and a RUNNING status, the outcome depends on the
     * repository. Activities that are no longer running are left unchanged.
     */
    public void cleanCrashedRunningActivity(Activity activity ) throws ActivityBackupRepoMaintenanceServiceException {
        try {
            ActivityBackupRepoMaintenance abrm = getByActivityId(activity.getId());
            if (abrm==null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                BackupRepository br = gr.get(BackupRepository.class, abrm.getBackupRepositoryId());
                if (br==null) {
                    // The repository is gone, so only the maintenance record is removed and the
                    // activity stays as it is.
                    remove(activity.getId());
                } else {
                    // A repository in state OK means the maintenance ended well, so the activity
                    // becomes COMPLETED; any other state marks it FAILED with the localized
                    // ungraceful-stop message.
                    switch (br.getState()) {
                        case OK:
                            activityService.update(activity.getId(), Activity.STATUS.COMPLETED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                        default:
                            activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
                            break;
                    }
                }
            }


        } catch (Throwable t) {
            throw new ActivityBackupRepoMaintenanceServiceException(t);
        }
    }




}
