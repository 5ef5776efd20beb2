/*
 * Concrete event service for the SOURCE enum that fills in the hooks of AbstractEventService.
 * Those hooks decide how events reach the message notification queue, how item types and the
 * current user are resolved, and whether an event may be saved or mailed. Saving consults the
 * skipped-name set held by EventMaintenanceService. The public methods wrap repository and job
 * lookups in EventServiceException, while sample generation and export are handed to dedicated
 * operations.
 */
package com.company.product.services.event.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.operations.ExportEventsOperation;
import com.company.product.services.event.core.operations.GenerateSampleEventsOperation;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service("EventService")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EventService extends AbstractEventService<EventConstants.SOURCE> {

    @Autowired
    private MessageNotificationService messageNotificationService;
    @Autowired
    private EventMaintenanceService eventMaintenanceService;
    @Autowired
    private JobService jobService;
    @Autowired
    private GenerateSampleEventsOperation generateSampleEventsOperation;
    @Autowired
    private ExportEventsOperation exportEventsOperation;

    /**
     * Title and description are both rendered against the event before queueing. A job-related
     * event also gets its title wrapped with the job name when the job still exists.
     */
    @Override
    protected void sendExternalNotification(@N Event e, BasicEvent event, EventJobInfo jobInfo) {
        try {
            if (e == null) {
                return;
            }
            String title = e.getTitle();
            String description = e.getDescription();

            if (title != null && !title.isEmpty()) {
                title = EventRenderingUtils.renderEventText(title, event, true);
            }
            if (description != null && !description.isEmpty()) {
                description = EventRenderingUtils.renderEventText(description, event, true);
            }

            // EMPTY is compared by identity, so only that exact instance counts as no job; any
            // other EventJobInfo triggers a job lookup.
            if (jobInfo == null || jobInfo == EventJobInfo.EMPTY) {
                // skip any converting in case of empty object
            } else {
                // none null and real - will try to get related job for better title
                final Job job = gr.get(Job.class, jobInfo.getJobId());
                // A job that can no longer be found falls back to the title2 template, which takes
                // only the rendered title.
                if (job == null) {
                    title = Lang.get("services.event.job.event.title2", title);
                } else {
                    title = Lang.get("services.event.job.event.title1", job.getName(), title);
                }
            }
            messageNotificationService.queueNotification(title, description, null, null, false);
        } catch (Exception e1) {
            alerter.error(e1);
            alerter.l7error("services.event.cannot.notify", Utils.getDescription(e1));
        }
    }

    @Override
    protected HasTypeId resolveType(Identifiable item) {
        return InventoryTypeService.getTypeInfoFromInstance(item);
    }

    @Override
    protected Long getCurrentUserId() {
        return BasicAccountInfo.createCurrent().getUserId();
    }

    // skip direct notification (email) in case of any event return false
    @Override
    protected boolean isNotificationAllowed(PlatformEventConstants.SEVERITY info) {
        return false;
    }

    @Override
    protected boolean isSaveAllowed(Event general) {
        final Set<String> skippedEvents = eventMaintenanceService.getSkippedEvents();
        // An event is saved unless its name is in the configured skip list, and a null or empty
        // list saves everything. With the setting "A,B", an event named B is not saved.
        return skippedEvents == null || skippedEvents.isEmpty() || !skippedEvents.contains(general.getName());
    }

    public void removeAll() throws EventServiceException {
        try {
            alerter.l7info("services.event.remove.all");
            // The DAO removal runs inside a repository write, and any Throwable, including errors,
            // is rethrown wrapped in EventServiceException.
            gr.write(() -> eventDao.removeAll());
            alerter.l7info("services.event.remove.all.done");
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    public String getJobScheduleNameByEvent(final Event event) throws EventServiceException {
        // A schedule name stored on the event wins. Otherwise it is read from the job execution
        // summary, and null is returned when the event has no execution id or the execution is not
        // found.
        try {
            String scheduleName = event.getJobScheduleName();
            if (scheduleName != null) {
                return scheduleName;
            }
            if (event.getJobExecutionId() != null) {
                scheduleName = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        final JobExecution je = gr.get(JobExecution.class, event.getJobExecutionId());
                        if (je == null) {
                            return null;
                        }
                        final JobExecutionSummary jobExecutionSummary = je.getSummary();
                        // Unchecked cast to the caller's T. A null summary would raise an
                        // exception here, which ends up wrapped in EventServiceException.
                        return (T) jobExecutionSummary.getScheduleName();
                    }
                });
            }
            return scheduleName;
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    public Long getJobExecutionId(Long jobId) {
        // Lookup failures are logged and reported as null rather than thrown.
        try {
            return jobService.getCurrentJobExecutionId(jobId);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    public void createSampleEvents() throws EventServiceException {
        generateSampleEventsOperation.run();
    }

    @RunOneAtATime(reason = LockingConstants.LOCK_REASON.CREATE)
    public void exportEventsTo(final File dir) throws EventServiceException {
        exportEventsOperation.run(dir);
    }
}
