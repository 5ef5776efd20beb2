/*
 * Counts the AWS discovery items that have error alarms not yet seen, for the visual notification
 * badge. It runs one native SQL query in a read-only transaction on the current Hibernate session,
 * binding the discovery-item type id, the alarm type and the error severity as parameters. Any
 * failure is swallowed and reported as zero.
 */
package com.company.product.hypervisors.aws.notification;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AwsNotificationDao {

    @Autowired private SessionFactory sessionFactory;
    @Autowired @Qualifier("AlerterDiscovery") private Alerter alerter;

    // ------------------------------------------------------------------------
    // public methods
    // ------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public int countFailed() {
        try {

            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, aws_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the item was last viewed count; a null viewed time becomes
            // 0, so every matching event on a never-viewed item counts.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", AwsConstants.TYPE.AWS_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            // The result is the number of grouped rows, one per discovery item, not the number of
            // events: two items with 3 and 1 alarms give 2.
            return sqlQuery.list().size();

        } catch (Throwable t) {
            // deliberately do nothing here, notifications fail silently
        }

        // Reached only when the query throws.
        return 0;
    }
}
