/*
 * Builds HQL queries and bulk statements over the Event entity in the thread's current Hibernate
 * session. The lookups return the newest matching row, or a yes/no count. dismiss and removeAlarms
 * share two helpers: appendCriteria adds one WHERE clause per given criterion, and bindCriteria
 * binds the matching named parameter under the same tests. The two helpers must stay in step, or
 * the query fails on an unbound or unknown parameter. The bulk methods run HQL UPDATE or DELETE
 * statements and return the number of rows affected.
 */
package com.company.product.services.event.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries and bulk changes of the stored events. Every method works in the session bound to the
 * calling thread, so it runs inside a read or write block of the caller. A null argument in a
 * criterion means "any value".
 */
@Repository
public class EventDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The session is fetched on every call rather than kept, so the DAO holds no session state of
     * its own.
     */
    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    public Event get(Long id) {
        // Session.get returns null when no row has this id.
        return session().get(Event.class, id);
    }

    public void save(Event event) {
        // saveOrUpdate inserts a transient event and updates a detached or persistent one.
        session().saveOrUpdate(event);
    }

    /**
     * The newest open alarm with the name and parameters; the job must match too when given.
     */
    public Event getOpenAlarm(String name, @N Long lParam, @N Long rParam, @N Long jobId) {
        StringBuilder hql = new StringBuilder("FROM Event e WHERE e.type = :type AND e.dismissed = false AND e.name = :name");
        // Unlike the other methods here, a null lParam or rParam requires the column to be null
        // rather than matching any value. For example, getOpenAlarm("x", null, 5L, null) only
        // finds alarms with no lParam and with rParam 5. A null jobId, by contrast, leaves the job
        // unchecked.
        hql.append(lParam == null ? " AND e.lParam IS NULL" : " AND e.lParam = :lParam");
        hql.append(rParam == null ? " AND e.rParam IS NULL" : " AND e.rParam = :rParam");
        if (jobId != null) {
            hql.append(" AND e.jobId = :jobId");
        }
        // Descending id with at most one result picks the row with the highest id.
        hql.append(" ORDER BY e.id DESC");
        Query<Event> query = session().createQuery(hql.toString(), Event.class)
                .setParameter("type", PlatformEventConstants.TYPE.ALARM)
                .setParameter("name", name);
        // Each parameter is bound under the same null test that added it to the string, since
        // Hibernate rejects a parameter name the query does not contain.
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        if (rParam != null) {
            query.setParameter("rParam", rParam);
        }
        if (jobId != null) {
            query.setParameter("jobId", jobId);
        }
        // An empty result gives null instead of an exception.
        List<Event> list = query.setMaxResults(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The newest event with one of the names and the parameters.
     */
    public Event getLast(Collection<String> names, @N Long lParam, @N Long rParam) {
        // Here a null lParam or rParam adds no clause, so it matches any value. names is always
        // bound, so callers must pass it.
        Query<Event> query = session().createQuery("FROM Event e WHERE e.name IN (:names)"
                        + (lParam == null ? "" : " AND e.lParam = :lParam")
                        + (rParam == null ? "" : " AND e.rParam = :rParam")
                        + " ORDER BY e.id DESC", Event.class)
                .setParameterList("names", names);
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        if (rParam != null) {
            query.setParameter("rParam", rParam);
        }
        List<Event> list = query.setMaxResults(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Counts the matching rows instead of loading them. notDismissedOnly true restricts the count
     * to open events of any type, not only alarms.
     */
    public boolean exists(Collection<String> names, boolean notDismissedOnly, @N Long lParam, @N Long rParam, @N Long jobId) {
        Query<Long> query = session().createQuery("SELECT count(e.id) FROM Event e WHERE e.name IN (:names)"
                        + (notDismissedOnly ? " AND e.dismissed = false" : "")
                        + (lParam == null ? "" : " AND e.lParam = :lParam")
                        + (rParam == null ? "" : " AND e.rParam = :rParam")
                        + (jobId == null ? "" : " AND e.jobId = :jobId"), Long.class)
                .setParameterList("names", names);
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        if (rParam != null) {
            query.setParameter("rParam", rParam);
        }
        if (jobId != null) {
            query.setParameter("jobId", jobId);
        }
        Long count = query.uniqueResult();
        // The null test guards the unboxing even though a count query yields one row.
        return count != null && count > 0;
    }

    /**
     * No ORDER BY clause, so the order of the returned list is not fixed.
     */
    public List<Event> getNotDismissed(Collection<String> names) {
        return session().createQuery("FROM Event e WHERE e.dismissed = false AND e.name IN (:names)", Event.class)
                .setParameterList("names", names)
                .list();
    }

    /**
     * Marks the open alarms that match as dismissed.
     *
     * @param names        alarm names, null for any
     * @param excludeNames alarm names left open, null for none
     * @param severities   severities, null for any
     * @param jobIds       jobs, null for any
     * @param anyJob       true to match only alarms that belong to a job
     * @param onlyDismissible true to leave the alarms that the user may not dismiss
     * @return the number of alarms dismissed
     */
    public int dismiss(@N Collection<String> names, @N Collection<String> excludeNames, @N Long lParam, @N Long rParam,
                       @N Integer source, @N Collection<PlatformEventConstants.SEVERITY> severities,
                       @N Collection<Long> jobIds, boolean anyJob, boolean onlyDismissible, DateTime now) {
        // Only open alarms are touched, and each gets the caller's time as its update time. Events
        // already loaded in the session keep their old state, because a bulk update goes straight
        // to the database.
        StringBuilder hql = new StringBuilder("UPDATE Event e SET e.dismissed = true, e.updated = :now WHERE e.type = :type AND e.dismissed = false");
        // anyJob and onlyDismissible only add clauses without parameters, which is why
        // bindCriteria does not take them.
        appendCriteria(hql, names, excludeNames, lParam, rParam, source, severities, jobIds, anyJob, onlyDismissible);
        Query query = session().createQuery(hql.toString())
                .setParameter("now", now)
                .setParameter("type", PlatformEventConstants.TYPE.ALARM);
        bindCriteria(query, names, excludeNames, lParam, rParam, source, severities, jobIds);
        return query.executeUpdate();
    }

    public int dismissByIds(Collection<Long> ids, DateTime now) {
        // Returns early so that no statement runs with an empty id list.
        if (ids.isEmpty()) {
            return 0;
        }
        return session().createQuery("UPDATE Event e SET e.dismissed = true, e.updated = :now WHERE e.dismissed = false AND e.id IN (:ids)")
                .setParameter("now", now)
                .setParameterList("ids", ids)
                .executeUpdate();
    }

    /**
     * Deletes the alarms that match, open or not.
     */
    public int removeAlarms(@N Collection<String> names, @N Long lParam, @N Long rParam) {
        StringBuilder hql = new StringBuilder("DELETE FROM Event e WHERE e.type = :type");
        // Passing null for every other criterion leaves only type, name and parameters as filters,
        // and no dismissed test is added. Both open and dismissed alarms are deleted.
        appendCriteria(hql, names, null, lParam, rParam, null, null, null, false, false);
        Query query = session().createQuery(hql.toString())
                .setParameter("type", PlatformEventConstants.TYPE.ALARM);
        bindCriteria(query, names, null, lParam, rParam, null, null, null);
        return query.executeUpdate();
    }

    /**
     * Deletes the events added before the date, and the alarms among them that are dismissed.
     */
    public int removeOlderThan(DateTime date) {
        // A plain event older than the date is always deleted. An older row of another type is
        // deleted only if it is dismissed, so an open alarm added before the date survives.
        return session().createQuery("DELETE FROM Event e WHERE e.added < :date AND (e.type = :type OR e.dismissed = true)")
                .setParameter("date", date)
                .setParameter("type", PlatformEventConstants.TYPE.EVENT)
                .executeUpdate();
    }

    public int removeAll() {
        // Removes every row of every type, open or dismissed.
        return session().createQuery("DELETE FROM Event").executeUpdate();
    }

    private static void appendCriteria(StringBuilder hql, Collection<String> names, Collection<String> excludeNames, Long lParam, Long rParam,
                                       Integer source, Collection<PlatformEventConstants.SEVERITY> severities,
                                       Collection<Long> jobIds, boolean anyJob, boolean onlyDismissible) {
        // names and jobIds add a clause whenever they are non-null, even when empty. excludeNames
        // and severities are skipped when empty.
        if (names != null) {
            hql.append(" AND e.name IN (:names)");
        }
        if (excludeNames != null && !excludeNames.isEmpty()) {
            hql.append(" AND e.name NOT IN (:excludeNames)");
        }
        if (lParam != null) {
            hql.append(" AND e.lParam = :lParam");
        }
        if (rParam != null) {
            hql.append(" AND e.rParam = :rParam");
        }
        if (source != null) {
            hql.append(" AND e.source = :source");
        }
        if (severities != null && !severities.isEmpty()) {
            hql.append(" AND e.severity IN (:severities)");
        }
        // A given jobIds list takes precedence, and anyJob only applies when jobIds is null.
        if (jobIds != null) {
            hql.append(" AND e.jobId IN (:jobIds)");
        } else if (anyJob) {
            hql.append(" AND e.jobId IS NOT NULL");
        }
        // Leaves out the rows whose dismissible flag is false.
        if (onlyDismissible) {
            hql.append(" AND e.dismissible = true");
        }
    }

    /**
     * Each test mirrors the one in appendCriteria. A change to a condition there must be repeated
     * here, or the statement fails on a missing or unknown parameter.
     */
    private static void bindCriteria(Query query, Collection<String> names, Collection<String> excludeNames, Long lParam, Long rParam,
                                     Integer source, Collection<PlatformEventConstants.SEVERITY> severities, Collection<Long> jobIds) {
        if (names != null) {
            query.setParameterList("names", names);
        }
        if (excludeNames != null && !excludeNames.isEmpty()) {
            query.setParameterList("excludeNames", excludeNames);
        }
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        if (rParam != null) {
            query.setParameter("rParam", rParam);
        }
        if (source != null) {
            query.setParameter("source", source);
        }
        if (severities != null && !severities.isEmpty()) {
            query.setParameterList("severities", severities);
        }
        if (jobIds != null) {
            query.setParameterList("jobIds", jobIds);
        }
    }
}
