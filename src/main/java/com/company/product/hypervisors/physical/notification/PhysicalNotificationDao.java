/*
 * Counts physical discovery items that have at least one unseen, undismissed error alarm not tied
 * to a job, using a native SQL query in a read-only transaction. Any failure yields 0 rather than
 * an exception.
 */
package com.company.product.hypervisors.physical.notification;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PhysicalNotificationDao {
    
    @Autowired
    private SessionFactory sessionFactory;
    
    @Autowired @Qualifier("AlerterDiscovery")
    private Alerter alerter;
 
    @SuppressWarnings("deprecation")
    @Transactional(readOnly=true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, physical_DiscoveryItems as di");
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // An event counts as unseen when it was added after the item's viewed value; a
            // never-viewed item has null there and compares against 0, so all its matching events
            // count.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");
           
            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            // type and severity are bound as enum ordinals, so the stored columns must follow the
            // same ordering; reordering those enums would change what matches.
            sqlQuery.setParameter("rParam", PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
           
            List<?> list = sqlQuery.list();
            // The grouping gives one row per discovery item, so the size is the number of items
            // with failures, not the number of events: 3 alarms on one item and 1 on another give
            // 2.
            return list.size(); 
        } catch (Throwable t) {
            return 0;
        }
    }
}
