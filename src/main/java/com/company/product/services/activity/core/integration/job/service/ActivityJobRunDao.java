/*
 * Reads the ids of job run activities for a batch of job execution ids with one HQL query on the
 * current Hibernate session. That session must already be bound to the running context.
 */
package com.company.product.services.activity.core.integration.job.service;

import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries over the job run activities.
 */
@Repository
public class ActivityJobRunDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The ids of the job run activities of the given job executions.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getActivityJobRunIds(List<Long> jobExecutionIds) {
        // Null or empty input returns an empty, immutable list without querying, since an empty in
        // () list is not valid SQL.
        if (jobExecutionIds == null || jobExecutionIds.isEmpty()) {
            return Collections.emptyList();
        }
        return sessionFactory.getCurrentSession()
                .createQuery("select a.id from ActivityJobRun a where a.jobExecutionId in (:ids)")
                .setParameterList("ids", jobExecutionIds)
                .list();
    }
}
