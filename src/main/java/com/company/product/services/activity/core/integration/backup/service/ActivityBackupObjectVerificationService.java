/*
 * Keeps activity records in step with backup object verification runs. Backup events reach the
 * annotated handlers once init has registered this instance with the backup alerter. A started
 * event creates a running activity plus a verification record that links the event uuid to the
 * backup object, and finished, stopped and failed events look that record up by uuid to set the
 * activity's status. Removal events delete the verification records of removed backup objects. The
 * public methods start from an activity: they resolve its verification record and backup object to
 * start or stop verification, report progress, or settle activities left running.
 */
package com.company.product.services.activity.core.integration.backup.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.backup.model.ActivityBackupObjectVerification;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationFailedAlarm;
import com.company.product.services.backup.core.event.BackupObjectVerificationFinishedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationStartedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationStoppedEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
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
public class ActivityBackupObjectVerificationService {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private BackupService backupService;

    /**
     * Registers this instance with the backup alerter; without this call none of the event
     * handlers below would receive backup events.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onBackupObjectVerificationStartedEvent(BackupObjectVerificationStartedEvent event)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            // The localized activity name is built from the backup object's name carried on the
            // event.
            String activityName = Lang.get("activity.backup.verification.name", event.getBackupObjectName());
            // The event uuid stored here is the key that updateStatus later uses with getByUuid,
            // so finished, stopped and failed events must carry the same uuid as the started
            // event.
            ActivityBackupObjectVerification activityBackupObjectVerification = new ActivityBackupObjectVerification().setUuid(event.getUuid()).setBackupObjectId(event.getBackupObjectId());
            Activity.INITIATOR initiator = activityService.convertFrom(event.getInitiator());
            // The activity starts as RUNNING with the current time, and the verification record is
            // handed over with it; the user id stays null when the event has no initiator user.
            activityService.createNew(activityName, Activity.TYPE.BACKUP_OBJECT_VERIFICATION, Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(),
                    activityBackupObjectVerification, initiator, event.getInitiatorUser()==null ? null : event.getInitiatorUser().getUserId());
        }catch (Throwable t){
            // Any error, including one from the localization or conversion steps, is rethrown
            // wrapped in the service exception.
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    @EventListener
    private void onBackupObjectVerificationFinishedEvent(BackupObjectVerificationFinishedEvent event)
            throws ActivityBackupObjectVerificationServiceException {
        updateStatus(event.getUuid(), Activity.STATUS.COMPLETED, null);
    }

    @EventListener
    private void onBackupObjectVerificationStoppedEvent(BackupObjectVerificationStoppedEvent event)
            throws ActivityBackupObjectVerificationServiceException {
        updateStatus(event.getUuid(), Activity.STATUS.STOPPED, null);
    }

    @EventListener
    private void onBackupObjectVerificationFailedAlarm(BackupObjectVerificationFailedAlarm event)
            throws ActivityBackupObjectVerificationServiceException {
        // The failure reason is taken from the alarm's description and stored on the activity with
        // the FAILED status.
        updateStatus(event.getUuid(), Activity.STATUS.FAILED, event.getReason(event.getDescription()));
    }

    @EventListener
    private void onBackupObjectRemovedEvent(BackupObjectRemovedEvent event)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            // Deletes every verification record whose backupObjectId matches the removed object;
            // the activities themselves are not touched here.
            gr.removeByAttribute(ActivityBackupObjectVerification.class, null, "backupObjectId", event.getBoId());
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    @EventListener
    private void onBackupObjectBulkRemovedEvent(BackupObjectBulkRemovedEvent event)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            // Same as the single removal, but matched against the whole list of removed ids from
            // the bulk event.
            gr.removeByAttribute(ActivityBackupObjectVerification.class, null, "backupObjectId", event.getBoIds());
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    /**
     * Starts verification again for the backup object behind an activity. If the check reports any
     * blocking items, the method returns without starting anything and without raising an error.
     */
    public void start(Long activityId) throws ActivityBackupObjectVerificationServiceException {
        try {
            ActivityBackupObjectVerification activityBackupObjectVerification = getByActivityId(activityId);
            BackupObject bo = gr.get(BackupObject.class, activityBackupObjectVerification.getBackupObjectId());
            OperationCheckResponse ocr = backupService.canStartBackupObjectVerification(bo);
            // only start when nothing blocks the verification
            if(ocr.getBlockingItems()==null || ocr.getBlockingItems().isEmpty()) {
                StartBackupObjectVerificationRequest request = new StartBackupObjectVerificationRequest().setBo(bo);
                // The request is marked as user initiated and asynchronous before it is passed to
                // the backup service.
                request.setInitiator(AbstractRequest.INITIATOR.USER);
                request.setAsync(true);
                backupService.startBackupObjectVerification(request);
            }
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    /**
     * Only the activity id is used to find the backup object; the stop request carries the object
     * alone and is sent asynchronously.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            ActivityBackupObjectVerification activityBackupObjectVerification = getByActivityId(activityId);
            BackupObject bo = gr.get(BackupObject.class, activityBackupObjectVerification.getBackupObjectId());
            StopBackupObjectVerificationRequest request = new StopBackupObjectVerificationRequest(bo);
            request.setAsync(true);
            backupService.stopBackupObjectVerification(request);
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityBackupObjectVerificationServiceException {
        try {
            // Deletes the verification records linked to the activity by its id, with no alias
            // restriction here, unlike getByActivityId.
            gr.removeByAttribute(ActivityBackupObjectVerification.class, null, "activity.id", activityId);
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    /**
     * Shared by the finished, stopped and failed handlers. It maps the event uuid to the
     * verification record, then to its activity, and updates status, reason and the current time.
     * If no record matches the uuid, the lookup or the getActivity call fails and the error
     * surfaces as the wrapped service exception.
     */
    private void updateStatus(String uuid, Activity.STATUS status, String reason)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            ActivityBackupObjectVerification activityBackupObjectVerification
                    = gr.getByUuid(ActivityBackupObjectVerification.class, uuid);
            activityService.update(
                    activityBackupObjectVerification.getActivity().getId(),
                    DtoHelperService.convertTo(Activity.STATUS.class, status),
                    reason,
                    DatetimeUtils.getCurrentDatetime());
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    /**
     * Links the record to its activity before saving it, so later lookups by activity id can find
     * it. Returns the id of the saved record.
     */
    public Long createNew(Activity activity, ActivityBackupObjectVerification activityBackupObjectVerification)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            activityBackupObjectVerification.setActivity(activity);
            return gr.save(activityBackupObjectVerification).getId();
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    /**
     * Progress comes from the backup object's current state info rather than from the activity. A
     * missing record or object fails the call with the wrapped exception.
     */
    public int getProgress(Activity activity) throws ActivityBackupObjectVerificationServiceException {
        try {
            ActivityBackupObjectVerification activityBackupObjectVerification = getByActivityId(activity.getId());
            BackupObject bo = gr.get(BackupObject.class, activityBackupObjectVerification.getBackupObjectId());
            return bo.getStateInfo().getProgress();
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    /**
     * The result always carries the verification type name. The uuid is null when no record
     * exists, and progress is filled in only for a RUNNING activity that has a record.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            ActivityBackupObjectVerification activityBackupObjectVerification = getByActivityId(activity.getId());
            ActivitySpecificInfoDto activitySpecificInfoDto = new ActivitySpecificInfoDto();
            activitySpecificInfoDto.setSpecificType(Activity.TYPE.BACKUP_OBJECT_VERIFICATION.name())
                    .setSpecificUuid(activityBackupObjectVerification == null ? null : activityBackupObjectVerification.getUuid());
            if (activityBackupObjectVerification != null && activity.getStatus()==Activity.STATUS.RUNNING) {
                BackupObject bo = gr.get(BackupObject.class, activityBackupObjectVerification.getBackupObjectId());
                activitySpecificInfoDto.setProgress(bo.getStateInfo().getProgress());
            }
            return activitySpecificInfoDto;
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    public ActivityBackupObjectVerification getByActivityId(Long activityId)
            throws ActivityBackupObjectVerificationServiceException {
        try {
            // The "activity" alias lets the lookup filter on the joined activity's id. Callers
            // treat a null result as no record for that activity.
            return gr.getSingleByAttribute(ActivityBackupObjectVerification.class,
                    Restriction.withAlias("activity"), "activity.id", activityId);
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

    /**
     * Settles an activity based on what is left of its verification. With no record, the activity
     * is deleted. A RUNNING activity whose backup object is gone loses its verification record.
     * Otherwise the object's state decides between COMPLETED and FAILED. An activity that has a
     * record but is not RUNNING is left unchanged.
     */
    public void cleanCrashedRunningActivity(Activity activity)  throws ActivityBackupObjectVerificationServiceException {
        try {
            ActivityBackupObjectVerification activityBackupObjectVerification = getByActivityId(activity.getId());

            if (activityBackupObjectVerification == null){
                // no verification record left for this activity, drop the activity itself
                gr.remove(activity);
            }
            else if (activity.getStatus()==Activity.STATUS.RUNNING) {
                BackupObject bo = gr.get(BackupObject.class, activityBackupObjectVerification.getBackupObjectId());
                if (bo == null){
                    // Only the verification record is deleted here; the activity itself is not
                    // updated or removed in this branch.
                    remove(activity.getId());
                }else {
                    // Example: a backup object whose state status is NONE marks the activity
                    // COMPLETED, while any other status marks it FAILED with a localized reason,
                    // both stamped with the current time.
                    switch (bo.getStateInfo().getStatus()) {
                        case NONE:
                            activityService.update(activity.getId(), Activity.STATUS.COMPLETED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                        default:
                            activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
                            break;
                    }
                }
            }
        }catch (Throwable t){
            throw new ActivityBackupObjectVerificationServiceException(t);
        }
    }

}
