/*
 * Counts the Office 365 discovery items that have at least one undismissed error alarm added since
 * the item was last viewed. A native SQL query joins events to discovery item rows through lparam
 * and keeps only events that have no job and whose rParam equals the discovery item type UUID. It
 * groups the events by item, and the number of returned rows is the result. The query runs in the
 * caller's current Hibernate session inside a read-only transaction.
 */
package com.company.product.hypervisors.office365.notification;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class Office365NotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, office365_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // A null viewed time is compared as 0, so for an item never viewed every matching
            // alarm counts.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            final Query sqlQuery = sessionFactory.getCurrentSession().createNativeQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are bound as enum ordinals, so the stored event columns must use
            // the same ordinal numbering as these enums.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            // There is one row per item, so the result counts items, not events: two items with 3
            // and 1 matching alarms give 2.
            return sqlQuery.list().size();
        } catch (Throwable t) {
            return 0;
        }
    }
}
