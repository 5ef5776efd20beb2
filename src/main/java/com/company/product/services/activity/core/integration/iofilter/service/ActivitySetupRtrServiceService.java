/*
 * Runs the setup-rtr-service activity lifecycle. At startup it registers with the jobs Alerter so
 * that each SetupRtrServiceStartedEvent creates a RUNNING Activity; that Activity carries an
 * ActivitySetupRtrService holding the operation UUID and the JSON deployment info, and its id is
 * written back into the event. Later calls find the specific record by activity id or by operation
 * UUID, then look up the live Operation through OperationService to stop it or read its progress.
 * When no operation is found, progress is -1 and stop sets STOPPED directly. updateReportLog
 * appends HTML entries to the stored reports under the instance lock.
 */
package com.company.product.services.activity.core.integration.iofilter.service;

import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceStartedEvent;
import com.company.product.hypervisors.vmware.iofilter.service.IoFilterDeploymentService;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivitySetupRtrServiceService {


    /**
     * Opening tag placed before each report entry in updateReportLog; END_DIV closes it.
     */
    public static final String DIV_STYLE_PADDING_LEFT_40_PX = "<div style='padding: 2px 20px; !important'>";
    public static final String END_DIV = "</div>";
    public static final String START_STEP_SETUP_IOFILTER = "";

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    private IoFilterDeploymentService ioFilterDeploymentService;


    /**
     * A single Gson instance both writes the details in the event listener and reads them back in
     * start, so the two stay in the same format.
     */
    private static final Gson gson = SerializationUtils.getSharedGsonInstance();


    @PostConstruct
    private void init() {
        // Registers this bean's @EventListener methods with the jobs alerter; without this,
        // onSetupRtrServiceStartedEvent is never invoked. PostConstruct runs after injection, so
        // alerter is already set.
        alerter.addListenersForInstance(ActivitySetupRtrServiceService.this);
    }

    public ActivitySetupRtrService getByActivityId(final Long activityId) throws ActivitySetupRtrServiceServiceException {
        try {
            // The "activity" alias lets the path "activity.id" resolve through the join; stop and
            // cleanCrashedRunningActivity treat a null result as no record.
            return gr.getSingleByAttribute(ActivitySetupRtrService.class, Restriction.withAlias("activity"),
                    new Object[]{"activity.id", activityId});
        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }
    }

    public void stop(final Long activityId) throws ActivitySetupRtrServiceServiceException {
        try {
            final ActivitySetupRtrService ActivitySetupRtrService = getByActivityId(activityId);

            if (ActivitySetupRtrService != null) {
                // The record is looked up again by UUID inside updateStatus before the status is
                // changed.
                final Operation operation = operationService.get(ActivitySetupRtrService.getOperationUuid());
                if (operation != null) {
                    operation.getProgressListener().stop();
                } else {
                    updateStatus(ActivitySetupRtrService.getOperationUuid(), Activity.STATUS.STOPPED, null);
                }
            }

        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }
    }

    public int getProgress(final Activity activity) throws ActivitySetupRtrServiceServiceException {
        try {
            final ActivitySetupRtrService activitySetupRtrService = getByActivityId(activity.getId());
            // There is no null check, so a missing record makes this dereference throw, and the
            // error is wrapped.
            final Operation operation = operationService.get(activitySetupRtrService.getOperationUuid());
            if (operation == null) {
                // -1 tells callers that the operation is no longer held by OperationService.
                return -1;
            } else {
                return operation.getProgressListener().getCurrentProgress();
            }
        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }
    }

    public ActivitySpecificInfoDto getSpecificInfo(@NN final Activity activity) throws ActivitySetupRtrServiceServiceException {
        try {
            final ActivitySetupRtrService activitySetupRtrService = getByActivityId(activity.getId());

            final String specificType = activitySetupRtrService.getActivity().getType().name();
            // The type is stored both as its enum name and as the enum. Progress comes from
            // getProgress, which fetches the record a second time.
            final ActivitySpecificInfoDto specificInfoDto = new ActivitySpecificInfoDto().setSpecificType(specificType)
                    .setSpecificUuid(activitySetupRtrService.getOperationUuid())
                    .setSpecificActivityRunType(activitySetupRtrService.getActivity().getType())
                    .setProgress(getProgress(activity));

            return specificInfoDto;

        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }

    }

    public Long createNew(final Activity activity, final ActivitySetupRtrService ActivitySetupRtrService)
            throws ActivitySetupRtrServiceServiceException {
        try {
            // The activity must be attached before saving because ActivityId is a non-null column.
            // The id returned belongs to the specific record, not to the activity.
            ActivitySetupRtrService.setActivity(activity);
            return gr.save(ActivitySetupRtrService).getId();
        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }
    }

    public Long updateActivityIofilterOperationUuid(final Long activityId, final String operationUuid)
            throws ActivitySetupRtrServiceServiceException {
        // Not wrapped: if no record exists, the NullPointerException propagates unchecked.
        final ActivitySetupRtrService activitySetupRtrService = getByActivityId(activityId);
        activitySetupRtrService.setOperationUuid(operationUuid);
        return gr.save(activitySetupRtrService).getId();
    }

    public void updateStatus(final String operationUuid, final Activity.STATUS status, final String reason)
            throws ActivitySetupRtrServiceServiceException {
        try {
            final ActivitySetupRtrService activitySetupRtrService = gr.getSingleByAttribute(ActivitySetupRtrService.class, null,
                    new Object[]{ActivitySetupRtrService.COLUMN_OPERATION_UUID, operationUuid});
            // The new status is written against the linked activity's id with the current time;
            // the status goes through DtoHelperService.convertTo into Activity.STATUS.
            activityService.update(activitySetupRtrService.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason,
                    DatetimeUtils.getCurrentDatetime());
        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }

    }

    public Long processSetupRtrServiceStarted(final String name, final Activity.STATUS status, final String details, final String operationUuid, final String reports) throws ActivitySetupRtrServiceServiceException {

        try {

            // Builds the specific record without an Activity; activityService.createNew receives
            // it together with the new activity's fields.
            final ActivitySetupRtrService activitySetupRtrService = new ActivitySetupRtrService().setOperationUuid(operationUuid).setDetails(details).setReports(reports);
            final Activity.INITIATOR initiator = Activity.INITIATOR.USER;
            // Initiator is always USER. The value returned here is the one the listener stores as
            // the activity id.
            return activityService.createNew(name, Activity.TYPE.SETUP_RTR_SERVICE, status, DatetimeUtils.getCurrentDatetime(),
                    activitySetupRtrService, initiator, null);

        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }
    }

    @EventListener
    private void onSetupRtrServiceStartedEvent(final SetupRtrServiceStartedEvent event)
            throws ActivitySetupRtrServiceServiceException {
        try {

            final String name = Lang.get("activity.rtr.setting.iofilter.policy.name");
            // Serialises the event's deployment info so that start can rebuild it later.
            final String details = gson.toJson(event.getIoFilterDeploymentInfo());
            final Long activityId = processSetupRtrServiceStarted(name, Activity.STATUS.RUNNING, details, event.getOperationUuid(), "");
            // Writes the id back into the event, so code holding the event can read it after this
            // listener returns.
            event.setActivityId(activityId);
        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }
    }

    public void start(final Long activityId) throws ActivitySetupRtrServiceServiceException {
        final ActivitySetupRtrService activitySetupRtrService = getByActivityId(activityId);
        // Lookup and parsing sit outside the try, so they fail with the declared exception.
        // Deployment failures are only reported to the alerter and not rethrown.
        final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto = gson.fromJson(activitySetupRtrService.getDetails(), IoFilterDeploymentInfoDto.class);
        try {
            ioFilterDeploymentService.setupRealtimeReplicationService(ioFilterDeploymentInfoDto, true);
        } catch (Exception e) {
            alerter.error(e);
        }
    }


    public void cleanCrashedRunningActivity(final Activity activity) throws ActivitySetupRtrServiceServiceException {
        try {
            //make sure activity is in running state, otherwise won't change it
            final ActivitySetupRtrService activitySetupRtrService = getByActivityId(activity.getId());
            // With no specific record, the bare Activity is deleted. With a record, only a RUNNING
            // activity becomes FAILED with a localized reason; any other status is left unchanged.
            if (activitySetupRtrService == null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"),
                        DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable throwable) {
            throw new ActivitySetupRtrServiceServiceException(throwable);
        }
    }

    public ActivitySetupRtrService getActivitySetupRtrService(String operationUuid) {
        // Unlike getByActivityId, this uses no alias and wraps no exceptions.
        return gr.getSingleByAttribute(ActivitySetupRtrService.class, null, new Object[]{ActivitySetupRtrService.COLUMN_OPERATION_UUID, operationUuid});
    }

    /**
     * The lock serialises read-append-save within this bean, so two concurrent appends cannot
     * overwrite each other's entry. Example: reports "" and content "Step 1" give the div tag,
     * then "Step 1", then "</div>". Failures surface as ActivityServiceException.
     */
    public synchronized void updateReportLog(Long activitySetupRtrServiceId, String content) throws ActivityServiceException {
        try {
            ActivitySetupRtrService activitySetupRtrService = gr.get(ActivitySetupRtrService.class, activitySetupRtrServiceId);
            String newReports = activitySetupRtrService.getReports()
                    + DIV_STYLE_PADDING_LEFT_40_PX + content + END_DIV;
            activitySetupRtrService.setReports(newReports);
            gr.save(activitySetupRtrService);
        } catch (Throwable throwable) {
            throw new ActivityServiceException(throwable);
        }

    }


}
