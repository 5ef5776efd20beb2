/*
 * Reads, deletes and bulk-updates MaintenanceExecution rows through Hibernate Criteria and HQL on
 * the session bound to the current thread, so each call must run inside a transaction opened by
 * the caller, as the execution service does. Most queries require both started and finished to be
 * set, which is what separates finished executions from created or running ones. The readers
 * disable the query cache and mark loaded entities read-only. Cleanup deletes old rows in age
 * order, and a startup-style reset moves leftover CREATED and RUNNING rows to FAILED.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteParamClosure;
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

@Repository
public class RepositoryMaintenanceExecutionDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Only SUCCEEDED rows that have both timestamps, newest start first, so maxResults of 10
     * yields the ten most recently started successes.
     */
    public List<MaintenanceExecution> getSucceededExecutions(final int maxResults) {
        // Read-only entities are not dirty-checked, so changes made to the returned objects are
        // never flushed back.
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(MaintenanceExecution.class)
                .add(Restrictions.eq("state", MaintenanceExecution.STATE.SUCCEEDED))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * Oldest start first, with no timestamp filter, because a running execution has no finished
     * time yet.
     */
    public List<MaintenanceExecution> getRunningExecutions(final int maxResults) {
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(MaintenanceExecution.class)
                .add(Restrictions.eq("state", MaintenanceExecution.STATE.RUNNING))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * Between is inclusive at both ends, and a row matches if either its start or its finish lies
     * in the window; a row that started before start and finished after finish matches neither
     * branch.
     */
    public List<MaintenanceExecution> getFinishedExecutions(final DateTime start, final DateTime finish, final int maxResults) {
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(MaintenanceExecution.class)
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .add(Restrictions.or(
                        Restrictions.between("started", start, finish),
                        Restrictions.between("finished", start, finish)
                ))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(maxResults);

        return criteria.list();
    }

    /**
     * Latest completed execution of one type for one repository, chosen by finish time; RUNNING
     * rows are excluded, and the null checks also drop CREATED rows that were never finished.
     */
    public MaintenanceExecution getRecentExecution(final BackupRepository repository, final MaintenanceExecution.TYPE maintenanceType) {
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(MaintenanceExecution.class)
                .add(Restrictions.eq("repository", repository))
                .add(Restrictions.eq("type", maintenanceType))
                .add(Restrictions.ne("state", MaintenanceExecution.STATE.RUNNING))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.desc("finished"))
                .setCacheable(false)
                .setReadOnly(true)
                .setMaxResults(1);

        final List<MaintenanceExecution> executions = criteria.list();
        // At most one row comes back because of setMaxResults(1); an empty result yields null.
        return CollectionUtils.isNotNullAndNotEmpty(executions) ? executions.get(0) : null;
    }

    /**
     * Loads every execution ordered by added time and walks forward. Before each delete it hands
     * the row to beforeRemoveClosure. If the closure throws, the loop stops with the exception
     * wrapped, and deletions already issued stay pending in the enclosing transaction.
     */
    public void removeOlderThan(final DateTime limit, final ExecuteParamClosure<MaintenanceExecution> beforeRemoveClosure)
                                                                            throws RepoMaintenanceExecutionServiceException {

        int counter = 0;
        final int fetchSize = 30;

        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(MaintenanceExecution.class)
                .addOrder(Order.asc("added"))
                .setReadOnly(true)
                .setCacheable(false)
                .setFetchSize(fetchSize);

        List<MaintenanceExecution> list = criteria.list();
        for (MaintenanceExecution rme : list) {
            // Rows are ascending by added, so the first newer row means all later ones are newer
            // too; a row added exactly at limit is still deleted, since isAfter is false on
            // equality.
            if (rme.getAdded().isAfter(limit)) {
                break;
            }

            try {
                beforeRemoveClosure.execute(rme);

            } catch (Exception e) {
                throw new RepoMaintenanceExecutionServiceException(e);
            }

            sessionFactory.getCurrentSession().delete(rme);
            // The post-increment compares the old value: the flush happens on the 31st delete
            // (counter 30 >= 30), then after every further 31. Any remainder waits for the
            // session's next flush.
            if (counter++ >= fetchSize) {
                counter = 0;
                sessionFactory.getCurrentSession().flush();
            }
        }
    }

    /**
     * Two bulk updates that bypass the session, so entities already loaded in it keep their old
     * state.
     */
    public void failNotFinishedExecutions() {
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        // A CREATED row never started, so it gets both timestamps set to now and becomes FAILED.
        sessionFactory.getCurrentSession().createQuery(
                "UPDATE MaintenanceExecution " +
                    "SET state = :newState, started = :started, finished = :finished " +
                    "WHERE state = :currentState"
        )
                .setParameter("newState", MaintenanceExecution.STATE.FAILED)
                .setParameter("currentState", MaintenanceExecution.STATE.CREATED)
                .setParameter("started", now)
                .setParameter("finished", now)
                .executeUpdate();

        // A RUNNING row keeps its real start and gets finished equal to started, giving a
        // zero-length failed execution.
        sessionFactory.getCurrentSession().createQuery(
                "UPDATE MaintenanceExecution " +
                    "SET state = :newState, finished = started " +
                    "WHERE state = :currentState"
        )
                .setParameter("newState", MaintenanceExecution.STATE.FAILED)
                .setParameter("currentState", MaintenanceExecution.STATE.RUNNING)
                .executeUpdate();
    }

    /**
     * All finished executions of one repository in start order. A non-null lastStartedExecution
     * keeps only strictly later starts, so passing the last start already seen returns just the
     * newer rows.
     */
    public List<MaintenanceExecution> getAllFinishedExecutionByRepo(final BackupRepository repository,
                                                                    final DateTime lastStartedExecution) {

        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(MaintenanceExecution.class)
                .add(Restrictions.eq("repository", repository))
                .add(Restrictions.isNotNull("started"))
                .add(Restrictions.isNotNull("finished"))
                .addOrder(Order.asc("started"))
                .setCacheable(false)
                .setReadOnly(true);

        if (lastStartedExecution != null) {
            criteria.add(Restrictions.gt("started", lastStartedExecution));
        }

        return criteria.list();
    }

    /**
     * Ids of every execution referencing the repository id, with no state or timestamp filter and
     * no ordering.
     */
    public List<Long> getFinishedExecutionIds(final Long repositoryId) {
        Query query = sessionFactory.getCurrentSession().createQuery(
                "SELECT id FROM MaintenanceExecution WHERE repository.id = :repositoryId"
        )
                .setParameter("repositoryId", repositoryId)
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }
}
