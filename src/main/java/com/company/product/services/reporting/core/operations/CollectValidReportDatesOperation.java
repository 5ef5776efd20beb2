package com.company.product.services.reporting.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CollectValidDatesRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The days, in the client's zone, on which the jobs of the request ran: job executions that
 * started in the period, in the requested states, of the requested job or of the jobs of the
 * requested group (or of every job).
 */
@Component
public class CollectValidReportDatesOperation {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<DateTime> run(CollectValidDatesRequest request) throws ReportingServiceException {
        try {
            List<FilterCriterion> criteria = new ArrayList<>();
            if (request.getStart() != null) {
                criteria.add(FilterCriterion.create("started", FilterCriterion.TYPE.GTE, request.getStart()));
            }
            if (request.getFinish() != null) {
                criteria.add(FilterCriterion.create("started", FilterCriterion.TYPE.LTE, request.getFinish()));
            }
            if (request.getExecutionState() != null && !request.getExecutionState().isEmpty()) {
                criteria.add(FilterCriterion.create("state", FilterCriterion.TYPE.IN, new ArrayList<Object>(request.getExecutionState())));
            }
            if (request.getSupportJobs() != null && !request.getSupportJobs().isEmpty()) {
                criteria.add(FilterCriterion.create("job.type", FilterCriterion.TYPE.IN, new ArrayList<Object>(request.getSupportJobs())));
            }
            if (request.getVid() != null) {
                if (InventoryUtils.is(ResourceConstants.TYPE.GROUP, request.getVid())) {
                    Group group = InventoryUtils.getExisting(gr, request.getVid());
                    criteria.add(FilterCriterion.create("job.group", FilterCriterion.TYPE.EQ, group));
                } else {
                    Job job = InventoryUtils.getExisting(gr, request.getVid());
                    criteria.add(FilterCriterion.create("job", FilterCriterion.TYPE.EQ, job));
                }
            }
            DateTimeZone zone = request.getClientZone() == null ? DateTimeZone.UTC : request.getClientZone();
            TreeSet<DateTime> days = new TreeSet<>();
            for (JobExecution execution : gr.getList(JobExecution.class, Filter.create(criteria)).getList()) {
                if (execution.getStarted() != null) {
                    days.add(execution.getStarted().withZone(zone).withTimeAtStartOfDay());
                }
            }
            return new ArrayList<>(days);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }
}
