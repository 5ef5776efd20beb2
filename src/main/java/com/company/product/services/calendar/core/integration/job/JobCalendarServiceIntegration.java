/*
 * Adapts the job calendar and job execution services to the calendar contract. Each collecting
 * method returns an empty list for a non-positive cap before delegating, so the delegates only see
 * positive counts. Schedule calculation resolves the vid to a saved Job, passing null when there
 * is none, along with the schedules the caller supplied. The finished check asks for at most one
 * execution, and the scheduled check scans all jobs inside a read.
 */
package com.company.product.services.calendar.core.integration.job;

import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.calendar.JobCalendarService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The jobs in the calendar: their running and finished executions and their runs to come. The
 * schedules of the item shown are those of the job being edited; its vid names the saved job, if
 * there is one.
 */
@Service("jobCalendarServiceIntegration")
public class JobCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobCalendarService jobCalendarService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws GenericServiceException {
        // A zero or negative cap returns an immutable empty list without calling the delegate, so
        // callers must not add to the result.
        if (maxEventCount <= 0) {
            return Collections.emptyList();
        }
        return jobCalendarService.collectFromRunningJobExecutions(maxEventCount);
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount)
            throws GenericServiceException {
        if (maxEventCount <= 0) {
            return Collections.emptyList();
        }
        return jobCalendarService.collectFromFinishedJobExecutions(fromDate, toDate, maxEventCount);
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, List<Schedule> schedules, DateTime fromDate,
                                                      DateTime toDate, int maxEventCount) throws GenericServiceException {
        if (maxEventCount <= 0) {
            return Collections.emptyList();
        }
        // The schedules come from the caller, and the job is only the saved one, or null.
        return jobCalendarService.calculateFromSchedules(getJob(currentTargetItemVid), schedules, fromDate, toDate, maxEventCount);
    }

    @Override
    public boolean hasFinishedTargetItemExecutions() throws GenericServiceException {
        // Runs from the epoch to now with a limit of 1, since a single finished execution is
        // enough to answer.
        return !jobExecutionService.getFinishedExecutions(new DateTime(0L), DatetimeUtils.getCurrentDatetime(), 1).isEmpty();
    }

    @Override
    public boolean hasScheduleItemsExecutions() {
        try {
            // One-slot holder, because the lambda cannot assign a local; get(0) is reached only
            // when the read ran the lambda without throwing.
            List<Boolean> found = new ArrayList<>(1);
            // anyMatch stops at the first job that has enabled schedules.
            gr.read(() -> found.add(gr.getAll(Job.class).stream().anyMatch(Job::hasEnabledSchedules)));
            return found.get(0);
        } catch (Exception e) {
            // Any failure of the read is reported as false, so a failed lookup and having no
            // scheduled jobs look the same.
            return false;
        }
    }

    /**
     * The saved job the vid names; null for a job not saved yet, or a vid of something else.
     */
    private Job getJob(@N String vid) {
        if (vid == null) {
            return null;
        }
        // The vid may name another kind of inventory item; instanceof also turns a null lookup
        // into null.
        Object item = InventoryUtils.get(gr, vid);
        return item instanceof Job ? (Job) item : null;
    }
}
