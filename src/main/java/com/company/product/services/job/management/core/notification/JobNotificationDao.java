/*
 * Counts failed jobs that have at least one execution which finished after the job was last
 * viewed, using a native SQL query in a read-only transaction. The result is the number of
 * matching jobs, not the number of executions. Any failure while building or running the query
 * yields 0 instead of an exception.
 */
package com.company.product.services.job.management.core.notification;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JobNotificationDao {
    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select job.id, count(joex.id)");
            sqlQueryBuilder.append(" from jobexecutions as joex, Jobs as job");
            sqlQueryBuilder.append(" where joex.job = job.id");
            sqlQueryBuilder.append(" AND job.status = :status ");
            // A null viewed value is treated as 0, so for a never-viewed job every execution whose
            // finished value is above 0 qualifies.
            sqlQueryBuilder.append(" AND joex.finished > (case when job.viewed is null then 0 else job.viewed end)");
            sqlQueryBuilder.append(" group by job.id");
            sqlQueryBuilder.append(" having count(joex.id) > 0");

            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            // The status column is compared with the enum ordinal, so reordering Job.STATUS
            // constants would change which rows match.
            sqlQuery.setParameter("status", Job.STATUS.FAILED.ordinal());
            // Each result row is one job id after grouping, so the list size is the count of
            // distinct jobs. For example, job A with 3 unseen executions and job B with 1 gives 2.
            return sqlQuery.list().size();
        } catch (Throwable t) {
            return 0;
        }
    }
}
