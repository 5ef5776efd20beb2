/*
 * Reads and updates job-related rows through Hibernate sessions: jobs, their job objects, child
 * job objects and containers, backup savepoints, schedule properties, and the Liquibase changelog
 * table. Every query method opens work on `sessionFactory.getCurrentSession()`, so callers must
 * already have a current session, usually one bound by a surrounding transaction. Most methods are
 * read-only lookups. Lookups for a single value turn an empty result into null or 0 instead of
 * throwing. `searchJobsAndJobObjects` hands its raw join rows to the private grouping helper,
 * `updateLastViewed` is the only write, and `isDataConsistencyCheckApplied` is the only native SQL
 * query.
 */
package com.company.product.services.job.management.core.dao;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.database.Database;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Holds no state of its own beyond the injected session factory, so one instance can serve
 * concurrent callers, each using its own current session.
 */
@Repository
public class JobDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Uses `list()` rather than `uniqueResult()`, so a missing id yields null instead of an
     * exception. A null `type` column also yields null.
     */
    public Job.TYPE getJobType(final Long id) {
        final Query<Job.TYPE> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT type FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);
        List<Job.TYPE> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    public String getJobName(final Long id) {
        final Query<String> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT name FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);
        List<String> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }
    
    /**
     * A null name returns every job/object pair. Otherwise it matches `targetName`
     * case-insensitively as a substring, so "web" becomes the pattern "%WEB%". The inner join
     * drops jobs that have no objects.
     */
    public Map<Job, List<JobObject>> searchJobsAndJobObjects(@N String name) {
    	// The legacy raw `org.hibernate.Query` type lets `list()` be assigned to `List<Object[]>`
    	// without a cast.
    	final org.hibernate.Query query;
        if (name == null) {
        	query = sessionFactory
                    .getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj ORDER BY obj.targetName");
        }
        else {
        	query = sessionFactory
                .getCurrentSession()
                .createQuery("FROM Job job INNER JOIN job.objects obj WHERE upper(obj.targetName) like :name ORDER BY obj.targetName")
                .setParameter("name", "%" + name.toUpperCase() + "%");
        }
        // A join query with no select clause returns each row as `Object[]{Job, JobObject}`, which
        // is the shape `convertToMapJobAndJobObject` expects.
        List<Object[]> rawList = query.list();
        return this.convertToMapJobAndJobObject(rawList);
    }

    /**
     * Returns number of objects from jobs with specified type and hypervisor type, 
     * that have target vm vid attached.
     * 
     * @param jobType - type of job.
     * @param jobHvType - hypervisor type.
     * @return number of objects.
     */
    public long getJobObjectWithTargetCount(@N Job.TYPE jobType, @N CommonConstants.HvType jobHvType) {
        // Both filters are optional. With both null it counts every object whose `targetVid` is
        // neither null nor empty.
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(*) FROM JobObject jo WHERE jo.targetVid is not null AND jo.targetVid != ''";
        if (jobType != null) {
            hql += " AND jo.job.type = :jobType";
        }
        if (jobHvType != null) {
            hql += " AND jo.job.hvType = :hvType";
        }
        // Parameters are bound under the same null checks that added them to the HQL. Binding a
        // name that is absent from the query, or leaving one unbound, would make the query fail.
        Query<Long> query = session.createQuery(hql);
        if (jobType != null) {
            query.setParameter("jobType", jobType);
        }
        if (jobHvType != null) {
            query.setParameter("hvType", jobHvType);
        }
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }
    
    /**
     * Returns number of jobs for each hypervisor type
     * 
     * @return <code>Map&lt;HvType, Map&lt;JobType, Integer&gt;&gt;</code> number of jobs.
     */
    public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCountForHypervisor() {
        // Each row is `{hvType, type, count}`. The GROUP BY makes each hypervisor/type pair appear
        // once, and the result is eligible for the query cache.
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery("SELECT hvType, type, COUNT(*) FROM Job job GROUP BY hvType, type")
                .setReadOnly(true)
                .setCacheable(true);
        List<Object[]> resultList = query.list();
        Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> resultMap = new HashMap<>();
        for (Object[] row : resultList) {
            CommonConstants.HvType hvType = (CommonConstants.HvType) row[0];
            Job.TYPE jobType = (Job.TYPE) row[1];
            // HQL `COUNT` returns a `Long`. `toIntExact` throws `ArithmeticException` if a count
            // exceeds the `int` range.
            Integer count = (Integer) Math.toIntExact((Long)row[2]);
            // Builds the nested map lazily. For example, rows (hvA, typeX, 3) and (hvA, typeY, 2)
            // become {hvA={typeX=3, typeY=2}}. Hypervisor types with no jobs are absent rather
            // than mapped to zero.
            resultMap.computeIfAbsent(hvType, k -> new HashMap<>());
            resultMap.get(hvType).putIfAbsent(jobType, count);
        }
        return resultMap;
    }

    /**
     * Checks whether the changeset that resets job object custom states has been applied.
     * 
     * @return true if the datastore is consistent ( the changeset was applied )
     */
    public Boolean isDataConsistencyCheckApplied() {
    	// Native SQL against the Liquibase changelog table, whose name comes from
    	// `Database.databaseChangeLogTableName`. It looks for the single changeset id bound below.
    	String sql = "SELECT COUNT(*) FROM " + Database.databaseChangeLogTableName + " WHERE Id = :id";
    	org.hibernate.Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
        query.setParameter("id", "resetCustomStatesForSkipUnusedBlocksFix");
    	Object result = query.uniqueResult();
    	// The cast expects the JDBC driver to return the native `COUNT` as a `BigInteger`. The
    	// result is true when at least one matching changelog row exists and is never null.
    	return ((BigInteger)result).longValue() > 0;
    }
    
    /**
     * Groups the pairs by job. Each list keeps the `targetName` order of the incoming rows, but
     * the `HashMap` does not keep job order. Grouping relies on `Job` equality; rows from one
     * session share the same `Job` instance.
     */
    private Map<Job, List<JobObject>> convertToMapJobAndJobObject(List<Object[]> rawList) {
        Map<Job, List<JobObject>> result = new HashMap<Job, List<JobObject>>(5);
        for (Object[] o : rawList) {
            List<JobObject> list = result.get(o[0]);
            if (list == null) {
                result.put((Job)o[0], list = new ArrayList<JobObject>(3));
            }
            list.add((JobObject)o[1]);
        }
        return result;
    }
    
    /**
     * A bulk HQL update skips the persistence context, so a `Job` already loaded in this session
     * keeps its old `viewed` value. An unknown id updates nothing and raises no error.
     */
    public void updateLastViewed(final Long id, final DateTime timestamp) {
        sessionFactory
                .getCurrentSession()
                .createQuery("UPDATE Job SET viewed = :timestamp WHERE id = :id")
                .setParameter("id", id)
                .setParameter("timestamp", timestamp)
                .executeUpdate();
    }

    /**
     * Counts this job's objects and returns 0 when the query yields no row.
     */
    public Long getJobObjectCount(Job job) {
        final Query<Long> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Counts child objects linked through `parentJob` rather than `job`.
     */
    public Long getChildObjectCount(Job job) {
        final Query<Long> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * There is no DISTINCT or ORDER BY, so duplicates and nulls come back as stored, in database
     * order.
     */
    public List<String> getSourceObjectVidsFromChildJobObjects(Job job) {
        final Query<String> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT sourceVid FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    public List<String> getSourceObjectVidsFromJobObjects(Job job) {
        final Query<String> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT sourceVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    /**
     * Each `{sourceVid, targetVid}` row is wrapped in a value object. Either field may be null.
     */
    public List<SourceAndTargetVid> getSourceAndTargetObjectVidsFromJobObjects(Job job) {
        final Query<Object[]> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT sourceVid, targetVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list().stream().map(it -> new SourceAndTargetVid((String) it[0], (String) it[1]))
                .collect(Collectors.toList());
    }

    public static @Data class SourceAndTargetVid {
        private final String sourceVid;
        private final String targetVid;
    }

    /**
     * Returns one entry per job object, so jobs whose objects share a repository repeat that vid.
     */
    public List<String> getTargetStorageVidsFromJobObjects(Job job) {
        final Query<String> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT targetStorageVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    /**
     * Ordering by ascending id with a one-row limit returns the object with the lowest id, or null
     * when the job has none.
     */
    public JobObject getFirstJobObject(Job job) {
        final Query<JobObject> query = sessionFactory
                .getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Same as `getFirstJobObject` but descending, so it returns the object with the highest id.
     */
    public JobObject getLastJobObject(Job job) {
        final Query<JobObject> query = sessionFactory
                .getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id DESC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Returns 0 when the job has no containers.
     */
    public Long getJobContainerCount(Job job) {
        final Query<Long> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobContainer jc WHERE jc.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Returns the container with the lowest id, or null when the job has none.
     */
    public JobContainer getFirstJobContainer(Job job) {
        final Query<JobContainer> query = sessionFactory
                .getCurrentSession()
                .createQuery("FROM JobContainer jc WHERE jc.job = :job ORDER BY jc.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobContainer> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }
    
    public boolean hasAnyImmutableBackup(final Long[] jobIdList) {
        Session session = sessionFactory.getCurrentSession();
        // The ids are joined into the HQL text rather than bound, so {4, 7} becomes "IN (4, 7)".
        // Filtering on `sp.immutableExpired` being non-null makes both left joins act as inner
        // joins.
        String hql =  "SELECT COUNT(j.id), MAX(sp.immutableExpired)" +
                      "FROM Job j " +
                      "LEFT JOIN BackupObject bo ON j.uuid = bo.jobUuid " +
                      "LEFT JOIN Savepoint sp ON bo.id = sp.backupObjectSavepointId " +
                      "WHERE j.id in ("+StringUtils.joinWith(", ", jobIdList)+") " +
                      "AND sp.immutableExpired is not null";

        Query<Object[]> query = session.createQuery(hql);
        List<Object[]> result = query.list();
        // The aggregate returns one row: a count of matching savepoint rows and the latest
        // immutable expiry among them.
        boolean hasImmutableRecoveryPoint = !result.isEmpty() && (long)result.get(0)[0] > 0;
        if (hasImmutableRecoveryPoint) {
            // Only the latest expiry matters. If it is still in the future, at least one backup is
            // immutable now; if every expiry has passed, the result is false.
            DateTime immutableTime = (DateTime) result.get(0)[1];
            return immutableTime.isAfterNow();
        }

        return false;
    }

    /**
     * True when any job has an enabled schedule keeping more than zero immutable savepoints and
     * has an object whose `targetStorageVid` equals the given repository.
     */
    public boolean hasImmutableJobUseRepository(final String repositoryVid) {
        Session session = sessionFactory.getCurrentSession();
        // The count runs over join rows, so one job with several matching objects adds several;
        // only whether the count is above zero is used.
        String hql =  "SELECT COUNT(j.id) " +
                      "FROM Job j " +
                      "LEFT JOIN JobScheduleProperties js ON j.id = js.job " +
                      "LEFT JOIN JobObject jo ON j.id = jo.job " +
                      "WHERE js.keepImmutableSavepointCount > 0 " +
                      "AND js.enabled = :enabled " +
                      "AND jo.targetStorageVid = :targetStorageVid";

        Query<Long> query = session.createQuery(hql)
                .setParameter("enabled", true)
                .setParameter("targetStorageVid", repositoryVid);
        List<Long> result = query.list();
        return !result.isEmpty() && result.get(0) > 0;
    }

    /**
     * Loads every job's id and name in a single query, with no caching.
     */
    public Map<Long, String> getJobNames() {
        final Query<Object[]> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT id, name FROM Job")
                .setReadOnly(true);
        List<Object[]> list = query.list();
        HashMap<Long, String> result = new HashMap<>();
        for (Object[] info : list) {
            result.put((Long) info[0], (String) info[1]);
        }
        return result;
    }

    /**
     * Keys are job uuids. Jobs with a null type are kept as keys mapped to null, so `containsKey`
     * still finds them.
     */
    public Map<String, Job.TYPE> getJobTypes() {
        final Query<Object[]> query = sessionFactory
                .getCurrentSession()
                .createQuery("SELECT uuid, type FROM Job")
                .setCacheable(true)
                .setReadOnly(true);
        List<Object[]> list = query.list();
        HashMap<String, Job.TYPE> result = new HashMap<>();
        for (Object[] info : list) {
            Job.TYPE type = info[1] != null ? (Job.TYPE) info[1] : null;
            result.put((String) info[0], type);
        }
        return result;
    }

    /**
     * Returns all of the job's objects in ascending id order, which matches the ordering used by
     * `getFirstJobObject` and `getLastJobObject`.
     */
    public List<JobObject> getJobObjects(Job job) {
        final Query<JobObject> query = sessionFactory
                .getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }
    
}
