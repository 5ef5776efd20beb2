/*
 * Counts the VMware discovery items that have unviewed, undismissed error alarms, using native SQL
 * over the events and vmware_DiscoveryItems tables in a read-only transaction.
 */
package com.company.product.hypervisors.vmware.notification;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class VmwareNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            // Each result row is one discovery item with its alarm count. The method returns the
            // number of rows, which is the number of affected items, not the number of events.
            sqlQueryBuilder.append(" select di.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, vmware_DiscoveryItems as di");
            // An event is linked to a discovery item through lparam, and rParam (bound below) must
            // hold the discovery item type uuid.
            sqlQueryBuilder.append(" where e.lparam = di.id");
            sqlQueryBuilder.append(" and e.jobId is null"); //filter out job-related alarms
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only alarms added after the item was last viewed are counted. If viewed is null the
            // cutoff is 0, so every matching alarm counts.
            sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)"); //filter out viewed alarms
            sqlQueryBuilder.append(" group by di.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            Query sqlQuery;
            sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are compared by enum ordinal, so reordering those enum constants
            // changes which rows match.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

            return sqlQuery.list().size();
        } catch (Throwable t) {
            return 0;
        }
    }
}
