/*
 * Keeps activity records in step with the system self-backup: backup events create a running
 * activity or move an existing one to completed, stopped or failed, and the public methods let the
 * activity layer restart, stop, remove, inspect and clean up such activities. Each activity is
 * tied to an ActivitySelfBackup record that holds the backup's process UUID and its target
 * repository ids as one comma-joined string. The event handlers find that record by UUID, and the
 * public methods find it by activity id. Failures are rethrown wrapped in
 * ActivitySelfBackupServiceException.
 */
package com.company.product.services.activity.core.integration.selfbackup.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivitySelfBackupService {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * Used both to join repository ids when an activity is created and to split them again in
     * start(), so both sides must agree on it.
     */
    private static final String REPOSITORY_ID_SEPARATOR = ",";

    /**
     * Runs once after injection, when the alerter field is set, and passes this instance to the
     * alerter's listener registration.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * Creates the RUNNING BACKUP_SYSTEM activity for a newly started backup, named from the target
     * repositories and keyed by the event's process UUID so the later finished, stopped and failed
     * events can find it.
     */
    @EventListener
    private void onBackupSystemStartedEvent(BackupSystemStartedEvent event) throws ActivitySelfBackupServiceException {
        try {
            List<BackupRepository> targets = event.getTargets();
            String targetNames = CommonUtils.toNamesString(targets);
            String name = Lang.get("activity.selfbackup.backup.name", targetNames);

            // For targets with ids 3 and 7 this gives "3,7", which start() later splits back into
            // [3, 7].
            String targetIds = targets.stream().map(target -> target.getId().toString()).collect(Collectors.joining(REPOSITORY_ID_SEPARATOR));
            ActivitySelfBackup activitySelfBackup = new ActivitySelfBackup()
                    .setUuid(event.getProcessUuid())
                    .setTargets(targetIds);

            Activity.INITIATOR initiator = activityService.convertFrom(event.getInitiator());
            // The user id is passed only when the event names an initiating user; otherwise null
            // is stored.
            activityService.createNew(
                    name,
                    Activity.TYPE.BACKUP_SYSTEM,
                    Activity.STATUS.RUNNING,
                    DatetimeUtils.getCurrentDatetime(),
                    activitySelfBackup,
                    initiator,
                    event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId()
            );

        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * A finished backup marks its activity COMPLETED with no status description.
     */
    @EventListener
    private void onBackupSystemFinishedEvent(BackupSystemFinishedEvent event) throws ActivitySelfBackupServiceException {
        try {
            updateStatus(event.getProcessUuid(), Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    @EventListener
    private void onBackupSystemStoppedEvent(BackupSystemStoppedEvent event) throws ActivitySelfBackupServiceException {
        updateStatus(event.getProcessUuid(), Activity.STATUS.STOPPED, null);
    }

    @EventListener
    private void onBackupSystemFailedEvent(BackupSystemFailedAlarm event) throws ActivitySelfBackupServiceException {
        // The failure reason, built from the alarm's description, becomes the activity's status
        // description.
        updateStatus(event.getProcessUuid(), Activity.STATUS.FAILED, event.getReason(event.getDescription()));
    }

    /**
     * Restarts a self-backup from a stored activity: parses the saved target ids, loads those
     * repositories and starts an asynchronous, user-initiated backup with the encryption password
     * id from the current self-backup options.
     */
    public void start(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = getByActivityId(activityId);
            // An empty targets string splits into one empty element, and any non-numeric element
            // makes Long.valueOf throw; both end up wrapped in ActivitySelfBackupServiceException.
            String[] targetIds = asb.getTargets().split(REPOSITORY_ID_SEPARATOR);
            List<Long> brIds = new ArrayList<>();
            for (String brId: targetIds) {
                brIds.add(Long.valueOf(brId));
            }

            // Every stored target repository must still exist
            List<BackupRepository> brTargets = gr.get(BackupRepository.class, brIds);
            // Fewer loaded repositories than stored ids means some stored id no longer resolves,
            // e.g. ids [3, 7] with only repository 3 found gives 1 != 2.
            if (brTargets.size() != brIds.size()) {
                throw new ActivitySelfBackupServiceException(Lang.get("selfbackup.restart.activity.error"));
            }

            Long protectionPasswordId = selfBackupService.getSelfBackupOptions().getEncryptionPasswordId();
            StartBackupSystemRequest request = new StartBackupSystemRequest(brTargets, protectionPasswordId);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            selfBackupService.startBackupSystem(request);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Asks the self-backup service to stop asynchronously; the stop request carries neither the
     * activity id nor the reason.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivitySelfBackupServiceException {
        try {
            StopBackupSystemRequest request = (StopBackupSystemRequest) new StopBackupSystemRequest().setAsync(true);
            selfBackupService.stopBackupSystem(request);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Deletes the ActivitySelfBackup rows linked to the given activity id; the activity row itself
     * is not touched here.
     */
    public void remove(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            gr.removeByAttribute(ActivitySelfBackup.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Finds the record by process UUID and updates its activity's status, description and
     * timestamp. A UUID with no record is ignored, so events for backups without an activity
     * change nothing.
     */
    private void updateStatus(String uuid, Activity.STATUS status, String reason) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = gr.getByUuid(ActivitySelfBackup.class, uuid);
            if (asb == null) {
                return;
            }
            activityService.update(asb.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason, DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Links the record to its activity before saving so lookups by activity id can find it, then
     * returns the saved record's generated id.
     */
    public Long createNew(Activity activity, ActivitySelfBackup activitySelfBackup) throws ActivitySelfBackupServiceException {
        try {
            activitySelfBackup.setActivity(activity);
            return gr.save(activitySelfBackup).getId();
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Progress is read from a copy of the self-backup service's current state, not from the given
     * activity; it is 0 while no progress listener is set.
     */
    public int getProgress(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            ProgressListener progressListener = selfBackupService.getStateCopy().getProgressListener();
            return progressListener == null ? 0 : progressListener.getCurrentProgress();
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            return new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.BACKUP_SYSTEM.name())
                    .setSpecificUuid(null);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Joins the activity association under the alias "activity" so the "activity.id" attribute can
     * be matched.
     */
    public ActivitySelfBackup getByActivityId(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            return gr.getSingleByAttribute(ActivitySelfBackup.class, Restriction.withAlias(new String[]{"activity"}), new Object[]{"activity.id", activityId});
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Settles an activity left behind by an unclean shutdown. With no self-backup record the
     * activity is deleted. If it is still RUNNING, a SUCCEEDED self-backup state marks it
     * COMPLETED and any other state marks it FAILED. Activities in other statuses are left as they
     * are.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = getByActivityId(activity.getId());
            if (asb == null) {
                gr.remove(activity);
                return;
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                SelfBackupState state = selfBackupService.getStateCopy();
                switch (state.getState()) {
                    case SUCCEEDED:
                        activityService.update(activity.getId(), Activity.STATUS.COMPLETED, null, DatetimeUtils.getCurrentDatetime());
                        break;
                    // Every state other than SUCCEEDED is treated as a failure.
                    default:
                        activityService.update(
                                activity.getId(),
                                Activity.STATUS.FAILED,
                                Lang.get("activity.is.failed.by.director.stopped.ungracefully"),
                                DatetimeUtils.getCurrentDatetime());
                        break;
                }
            }
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }
}
