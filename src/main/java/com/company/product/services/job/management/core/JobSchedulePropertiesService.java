/*
 * Looks up JobScheduleProperties rows through the generic resolver, either by job and attribute
 * values or by filter criteria, and decides whether trigger schedules can be removed. Every method
 * wraps any Throwable in a JobSchedulePropertiesServiceException, so callers handle a single
 * checked type.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.job.management.core.call.CanRemoveScheduleResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobSchedulePropertiesService {
    @Autowired
    private GenericResolver gr;

    /**
     * Returns all schedule properties of the job, enabled or not, by matching the "job" attribute.
     */
    public List<JobScheduleProperties> get(Job job) throws JobSchedulePropertiesServiceException {
        try {
            return this.gr.getMultipleByAttribute(JobScheduleProperties.class,
                null,
                "job", job);
        } catch (Throwable t) {
            throw new JobSchedulePropertiesServiceException(t);
        }
    }

    /**
     * Returns the list of JobScheduleProperties enabled for the given job.
     */
    public List<JobScheduleProperties> getJobScheduleEnabled(Job job) throws JobSchedulePropertiesServiceException {
        try {
            // Attribute/value pairs are passed as alternating arguments; this adds "enabled" equal
            // to true to the job match.
            return this.gr.getMultipleByAttribute(JobScheduleProperties.class,
                null,
                "job", job, "enabled", true);
        } catch (Throwable t) {
            throw new JobSchedulePropertiesServiceException(t);
        }
    }

    /**
     * Returns the list of JobScheduleProperties of given list of retention policy type
     */
    public List<JobScheduleProperties> getByScheduleRetentionType(Job job, List<JobScheduleConstants.ScheduleRetentionType> scheduleRetentionTypes)
            throws JobSchedulePropertiesServiceException {
        try {
            // The list of retention types is handed to the resolver as the value of
            // "scheduleRetentionType"; how a list value is matched is left to the resolver.
            return this.gr.getMultipleByAttribute(JobScheduleProperties.class,
                null,
                "job", job, "scheduleRetentionType", scheduleRetentionTypes);
        } catch (Throwable t) {
            throw new JobSchedulePropertiesServiceException(t);
        }
    }

    /** Check if given schedule(s) can be removed. The schedule can be removed only if there is no jobs associated to it
     * @param scheduleIds the ids of the schedules to remove
     *
     * @return the result bean
     */
    public CanRemoveScheduleResponse canRemove(List<Long> scheduleIds) throws JobSchedulePropertiesServiceException {
        try {
            // Finds every schedule property whose trigger schedule id is one of the given ids.
            Filter filter = Filter.create(FilterCriterion.create("triggerItemSchedule", FilterCriterion.TYPE.IN, scheduleIds));
            ListResult<JobScheduleProperties> schedules = this.gr.getList(JobScheduleProperties.class, filter);
            // When no job uses any of the ids, the empty response is returned.
            if (CollectionUtils.isNullOrEmpty(schedules.getList())) {
                return CanRemoveScheduleResponse.empty();
            }

            List<JobScheduleProperties> schedulesList = schedules.getList();
            // Each job is listed once, even if several of its properties reference the given
            // schedules. For example, with ids [1, 2] and two properties of job A both pointing at
            // schedule 1, the blocking jobs are [A], and allAreBlocking is false because the
            // referenced set {1} does not contain 2.
            List<Job> blockingJobs = schedulesList.stream().map(JobScheduleProperties::getJob).distinct().collect(Collectors.toList());
            return new CanRemoveScheduleResponse().setBlockingJobs(blockingJobs)
                .setBlockingVidList(Collections.emptyList())
                .setAllAreBlocking(schedulesList.stream().map(JobScheduleProperties::getTriggerItemSchedule)
                        .collect(Collectors.toSet()).containsAll(scheduleIds));
        } catch (Throwable t) {
            throw new JobSchedulePropertiesServiceException(t);
        }
    }

    /**
     * Returns the list of JobScheduleProperties which were updated after given update date and enabled for the given job.
     */
    public List<JobScheduleProperties> get(Job job, DateTime lastUpdated) throws JobSchedulePropertiesServiceException {
        // Selects the job's properties that are enabled and whose lastUpdated is strictly later
        // (GT) than the given time; a property updated exactly at that time is not returned.
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("job", FilterCriterion.TYPE.EQ, job));
            cris.add(FilterCriterion.create("lastUpdated", FilterCriterion.TYPE.GT, lastUpdated));
            cris.add(FilterCriterion.create("enabled", FilterCriterion.TYPE.EQ, true));
            return this.gr.getList(JobScheduleProperties.class, Filter.create(cris)).getList();
        } catch (Throwable t) {
            throw new JobSchedulePropertiesServiceException(t);
        }
    }
}
