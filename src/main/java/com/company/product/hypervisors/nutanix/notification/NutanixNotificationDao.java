package com.company.product.hypervisors.nutanix.notification;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class NutanixNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;


    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;


    /**
     * Counts discovery items that have at least one error alarm that is not dismissed and not tied
     * to a job, so the result is a number of items, not of events. Any failure returns 0.
     */
    @Transactional(readOnly = true)
    public int countFailed() {
        int result = 0;
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, nutanix_discoveryitems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the item was last viewed count. An item never viewed (null)
            // compares against 0, so all its events count.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            Query sqlQuery = sessionFactory.
                    getCurrentSession().
                    createSQLQuery(sqlQueryBuilder.toString());

            sqlQuery.setParameter("rParam", NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            // Each row is one discovery item, and the HAVING clause drops items with no matching
            // events, so the row count is the item count.
            result = sqlQuery.list().size();
        } catch (Throwable t) {
        }
        return result;
    }
}
