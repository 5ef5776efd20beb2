package com.company.product.services.selfbackup.execution;

import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution.STATE;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * DAO to get and save {@link SelfBackupExecution}s.
 */
@Repository
public class SelfBackupExecutionDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Gets list of succeeded {@link SelfBackupExecution}s within they execution time from newest to oldest
     *
     * @param maxResults maximum of results limit
     * @return List of found {@link SelfBackupExecution}s
     */
    public List<SelfBackupExecution> getSucceededExecutions(int maxResults) {
        // Newest first by start time. Rows lacking either timestamp are skipped, so a run whose
        // end was never recorded is never returned here.
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(SelfBackupExecution.class)
                .add(Restrictions.eq("state", STATE.SUCCEEDED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);
        return criteria.list();
    }

    /**
     * Gets list of running {@link SelfBackupExecution}s from oldest (started earlier) to latest.
     *
     * @param maxEventCount maximum of results limit
     * @return List of found {@link SelfBackupExecution}s
     */
    public List<SelfBackupExecution> getRunningExecutions(int maxEventCount) {
        // Oldest first, so a caller asking for one row gets the earliest running execution. This
        // query is not read-only because finishExecution changes and saves the returned entity.
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(SelfBackupExecution.class)
                .add(Restrictions.eq("state", STATE.RUNNING))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setMaxResults(maxEventCount);

        return criteria.list();
    }

    /**
     * Gets list of finished {@link SelfBackupExecution}s within they execution time from oldest to newest.
     *
     * @param start start of the period
     * @param finish end of the period
     * @param maxResults maximum of results limit
     * @return List of found {@link SelfBackupExecution}s
     */
    public List<SelfBackupExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) {
        // Matches any execution, in any state, that starts or ends inside [start, finish], with
        // both bounds inclusive. A run that starts before start and ends after finish meets
        // neither condition and is left out.
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(SelfBackupExecution.class)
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
     * Gets most recent successful execution.
     *
     * @return Found {@link SelfBackupExecution} model
     */
    @SuppressWarnings("unchecked")
    public SelfBackupExecution getRecentExecution() {
        // Sorted by finished rather than started, so among overlapping successful runs the one
        // that ended last is returned.
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(SelfBackupExecution.class)
                .add(Restrictions.eq("state", STATE.SUCCEEDED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("finished"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(1);
        final List<SelfBackupExecution> executions = criteria.list();
        // Returns null when no successful execution exists.
        return CollectionUtils.isNotNullAndNotEmpty(executions) ? executions.get(0) : null;
    }

    /**
     * Removes all {@link SelfBackupExecution}s that were added before killAllBefore.
     *
     * @param killAllBefore a date before which all Self Backup Executions should be removed
     * @param beforeRemoveClosure the closure to be executed before Self Backup Execution removal
     * @throws SelfBackupExecutionServiceException on error
     * @see ExecuteParamClosure
     */
    @SuppressWarnings("unchecked")
    public void removeOlderThan(DateTime killAllBefore, ExecuteParamClosure<SelfBackupExecution> beforeRemoveClosure)
            throws SelfBackupExecutionServiceException {
        int counter = 0;
        final int fetchSize = 30;
        // Loads every execution, oldest added first. The cutoff is applied in the loop below, not
        // in the query.
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(SelfBackupExecution.class)
                .addOrder(Order.asc("added"))
                .setReadOnly(true)
                .setCacheable(false)
                .setFetchSize(fetchSize);

        final List<SelfBackupExecution> list = criteria.list();
        for (SelfBackupExecution sbe : list) {
            // This relies on the ascending "added" order: the first row added after the cutoff
            // ends the loop. A row added exactly at killAllBefore is still removed, since isAfter
            // is false for equal times.
            if (sbe.getAdded().isAfter(killAllBefore)) {
                break;
            }

            // The closure runs before each delete. If it throws, that row is not deleted, the loop
            // stops, and the failure is rethrown wrapped.
            try {
                beforeRemoveClosure.execute(sbe);
            } catch (Exception e) {
                throw new SelfBackupExecutionServiceException(e);
            }

            sessionFactory.getCurrentSession().delete(sbe);

            // Post-increment: the first flush comes when counter already reads 30, on the 31st
            // delete. After the reset, each further flush comes every 31 deletes, sending pending
            // deletes in batches.
            if (counter++ >= fetchSize) {
                counter = 0;
                sessionFactory.getCurrentSession().flush();
            }
        }
    }

    /**
     * Safety net for the executions in CREATED and RUNNING states. Sets its state to FAILED.
     */
    public void failNotFinishedExecutions() {
        // Both statements are bulk HQL updates, so entities already loaded in the current session
        // are not refreshed. CREATED rows get started = finished = now so they pass the not-null
        // checks of the finished queries. RUNNING rows keep their start and get a zero duration,
        // and a RUNNING row with no start keeps finished null.
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // for CREATED state execution we can set to FAILED only, as there were not started
        sessionFactory.getCurrentSession()
            .createQuery("UPDATE SelfBackupExecution SET state = :newState, "
                             + "started = :started, finished = :finished WHERE state = :currentState")
            .setParameter("newState", STATE.FAILED)
            .setParameter("currentState", STATE.CREATED)
            .setParameter("started", now)
            .setParameter("finished", now)
            .executeUpdate();

        // for RUNNING state execution we set its state to FAILED and put finished = started
        sessionFactory.getCurrentSession()
            .createQuery("UPDATE SelfBackupExecution SET state = :newState, finished = started "
                             + "WHERE state = :currentState")
            .setParameter("newState", STATE.FAILED)
            .setParameter("currentState", STATE.RUNNING)
            .executeUpdate();
    }

    /**
     * Gets all finished Self Backup Executions
     * @param selfBackupLastStartedExecution the parameter to compare with started execution field.
     * @return List of all finished Self Backup Executions
     */
    public List<SelfBackupExecution> getAllFinishedExecutions(DateTime selfBackupLastStartedExecution) {
        // No row limit and no state filter.
        Criteria criteria = sessionFactory.getCurrentSession()
                .createCriteria(SelfBackupExecution.class)
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true);

        // A null argument returns every finished execution. Otherwise "started" must be strictly
        // later, so a run started exactly at the given time is excluded.
        if (selfBackupLastStartedExecution != null) {
            criteria.add(Restrictions.gt("started", selfBackupLastStartedExecution));
        }
        return criteria.list();
    }

    /**
     * Gets ids of all Self Backup Executions
     * @return List of Self Backup Execution ids
     */
    public List<Long> getFinishedExecutionIds() {
        // Selects the id of every row, with no state or timestamp filter.
        Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM SelfBackupExecution")
                .setReadOnly(true)
                .setCacheable(false);
        return query.list();
    }
}
