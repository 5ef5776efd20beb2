/*
 * A Spring repository that reads JobExecution records through the current Hibernate session of the
 * injected SessionFactory, using Criteria and HQL filtered by job, state and the added, started
 * and finished timestamps. All queries but getRunningJobExecutionId skip the query cache, and most
 * load entities read-only. Two range methods load every execution of a job and then trim by an
 * inclusive time window in memory; the others put their bounds in the query and cap rows with
 * maxResults. Single-record methods take the first row of a one-row query and return null when
 * there is none. Only two methods declare their own read-only transaction, so the others rely on
 * the caller to provide a session.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.NullPrecedence;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JobExecutionDao {

    /**
     * getCurrentSession needs a session bound to the calling thread, normally by a surrounding
     * transaction.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Loads every execution of the job ordered by added, then drops those outside the window in
     * memory. A Joda Interval excludes its end, so finish is moved forward one millisecond to make
     * it inclusive: with finish 12:00:00.000 the end becomes 12:00:00.001, and an execution added
     * at exactly 12:00:00.000 is kept. finish must not be null, and a finish earlier than start
     * makes Interval throw.
     */
    public List<JobExecution> get(Job job, DateTime start, DateTime finish) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .addOrder(Order.asc("added"))
                .setCacheable(false)
                .setReadOnly(true);

        List<JobExecution> list = criteria.list();
        Interval interval = new Interval(start, finish.plusMillis(1));
        list.removeIf(je -> !interval.contains(je.getAdded()));

        return list;
    }

    /**
     * Projects only the added timestamp, so the list holds DateTime values, not entities. A null
     * or empty states list means any state. Trimming works as in get: the window is inclusive at
     * both ends, to millisecond precision.
     */
    public List<DateTime> getDates(Job job, DateTime start, DateTime finish, List<JobExecution.STATE> states) {
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .addOrder(Order.asc("added"))
                .setProjection(Projections.projectionList()
                        .add(Projections.property("added")))
                .setCacheable(false)
                .setReadOnly(true);
        if (states != null && !states.isEmpty()) {
            criteria.add(Restrictions.in("state", states));
        }
        List<DateTime> list = criteria.list();
        Interval interval = new Interval(start, finish.plusMillis(1));
        for (Iterator<DateTime> iterator = list.iterator(); iterator.hasNext(); ) {
            DateTime date = iterator.next();
            if (!interval.contains(date)) {
                iterator.remove();
            }
        }
        return list;
    }

    /**
     * Includes executions added exactly at limit, oldest first. The parameter is bound with the
     * platform's custom datetime type so that it compares in the same form as the stored column.
     */
    public List<Long> getOlderThan(DateTime limit) {
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM JobExecution je WHERE je.added <= :added ORDER BY je.added ASC")
                .setParameter("added", limit, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }

    /**
     * An execution matches when its start or its finish falls inside the inclusive window. One
     * that spans the whole window matches neither: with a 10:00–11:00 window, a run from 09:00 to
     * 12:00 is left out.
     */
    public List<JobExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .add(Restrictions.or(Restrictions.between("started", start, finish),
                        Restrictions.between("finished", start, finish)))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * Covers running executions of all jobs, oldest start first, capped at maxResults.
     */
    public List<JobExecution> getRunningExecutions(int maxResults) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("state", JobExecution.STATE.RUNNING))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * Nulls-first descending order puts executions with no finished time before the most recently
     * finished ones. This query is not read-only, so the session tracks changes to the returned
     * entities.
     */
    public List<JobExecution> getLatestExecutionsOrderByFinished(Job job, int maxResults) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .addOrder(Order.desc("finished").nulls(NullPrecedence.FIRST))
                .setCacheable(false)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * Orders by id rather than by a timestamp, after excluding SKIPPED executions.
     */
    public List<JobExecution> getLatestExecutionsWithoutSkipped(Job job, int maxResults) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.ne("state", JobExecution.STATE.SKIPPED))
                .addOrder(Order.desc("id"))
                .setCacheable(false)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * Most recently started succeeded executions first; both timestamps must be present.
     */
    public List<JobExecution> getSucceededExecutions(Job job, int maxResults) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.eq("state", JobExecution.STATE.SUCCEEDED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * The optional bounds apply to started. Both given gives an inclusive between, only start
     * gives started >= start, only finish gives started <= finish, and neither gives no time
     * limit. Of the matching FAILED rows, the one with the latest start is returned.
     */
    public JobExecution getLastFailedExecutionInRange(Job job, @N DateTime start, @N DateTime finish){
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.eq("state", JobExecution.STATE.FAILED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setMaxResults(1)
                .setReadOnly(true);
        if (start != null && finish != null) {
            criteria.add(Restrictions.between("started", start, finish));
        } else if (start != null) {
            criteria.add(Restrictions.ge("started", start));
        } else if (finish != null) {
            criteria.add(Restrictions.le("started", finish));
        }
        List<JobExecution> list = criteria.list();
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * The subquery yields each job's latest finished time. An execution is kept when it has no
     * finished time or its finished time equals any of those values. aliasToBean fills
     * JobExecutionInfo through the aliases job, state and started, so those property names must
     * match.
     */
    public List<JobExecutionInfo> getLatestExecutionStatus() {
        @SuppressWarnings("unchecked")
        org.hibernate.query.Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT je.job as job, je.state as state, je.started as started "
                        + "FROM JobExecution je WHERE je.finished is null or je.finished in "
                        + "(SELECT max(finished) FROM JobExecution GROUP BY job) ORDER BY je.job, je.started")
                .setReadOnly(true)
                .setCacheable(false)
                .setResultTransformer(Transformers.aliasToBean(JobExecutionInfo.class));
        return query.list();
    }

    /**
     * Returns last started execution which has one of the specified statuses
     * @param job job, must not be null
     * @param states if null or empty returns last with any state
     * @return result or null if such doesn't exists
     */
    @Transactional(readOnly = true)
    public JobExecution getLastExecutionByStates(@NN Job job, List<JobExecution.STATE> states) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.isNotNull("started"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setMaxResults(1)
                .setReadOnly(true);

        // This has the same effect as the null-or-empty check in getDates. Rows with a null
        // started are never returned, whatever the states.
        if (CollectionUtils.isNotNullAndNotEmpty(states)) {
            criteria.add(Restrictions.in("state", states));
        }

        List<JobExecution> list = criteria.list();
        if (list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }

    /**
     * Returns every finished execution of the job, with no row cap, newest start first. When
     * jobLastStartedExecution is given, only executions started strictly after it are kept,
     * because gt excludes an equal time.
     */
    @Transactional(readOnly = true)
    public List<JobExecution> getAllFinishedExecutionsByJob(@NN Job job, DateTime jobLastStartedExecution) {
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(JobExecution.class)
                .add(Restrictions.eq("job", job))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setReadOnly(true);

        if (jobLastStartedExecution != null) {
            criteria.add(Restrictions.gt("started", jobLastStartedExecution));
        }

        return criteria.list();
    }

    /**
     * The query selects the id of every execution of the job, with no condition on state or
     * finished.
     */
    public List<Long> getFinishedExecutionIds(Long jobId) {
        @SuppressWarnings("unchecked")
        org.hibernate.query.Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM JobExecution WHERE job.id = :jobId ")
                .setParameter("jobId", jobId)
                .setReadOnly(true)
                .setCacheable(false);
        return query.list();
    }

    /**
     * Picks the RUNNING execution with the highest id for the job, or null if none. This is the
     * only query here marked cacheable, so when Hibernate's query cache is enabled a cached result
     * can be returned.
     */
    public Long getRunningJobExecutionId(Long jobId) {
        org.hibernate.query.Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM JobExecution WHERE state = :state AND job.id = :jobId ORDER BY id DESC")
                .setParameter("state", JobExecution.STATE.RUNNING)
                .setParameter("jobId", jobId)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<Long> result = query.list();

        return result.isEmpty() ? null : result.get(0);
    }
}
