/*
 * Counts Proxmox discovery items that have unseen, undismissed error alarms, running a native SQL
 * query through the current Hibernate session inside a read-only transaction.
 */
package com.company.product.hypervisors.proxmox.notification;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ProxmoxNotificationDao {
    
    @Autowired
    private SessionFactory   sessionFactory;
    
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter          alerter;
    
    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, proxmox_DiscoveryItems as di");
            // An event belongs to a discovery item when lparam holds the item id and rParam holds
            // the discovery-item type UUID; a null jobId leaves out job events.
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the item was last viewed count; a null viewed time is
            // treated as 0, so every event of a never-viewed item counts.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");
            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are matched as enum ordinals.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            return sqlQuery.list().size();
        }
        catch (Throwable t) {
            return 0;
        }
    }
    
}
