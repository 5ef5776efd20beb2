/*
 * Counts Hyper-V discovery items that have unseen error alarms, using a native SQL query over the
 * events table joined to discovery items. It runs in a read-only transaction on the current
 * Hibernate session and reports 0 instead of failing.
 */
package com.company.product.hypervisors.hyperv.notification;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class HypervNotificationDao {
    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Returns how many discovery items match, not how many events: grouping by di.id gives one row
     * per item, so two items with 3 and 1 matching events give 2.
     */
    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, hyperv_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // A never-viewed item (viewed null) compares added with 0, so all its matching events
            // count; otherwise only events added after its last view count.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");
            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            return sqlQuery.list().size();
        } catch (Throwable t) {
            // Any failure reads as zero failed items instead of propagating.
            return 0;
        }
    }
}
