/*
 * Counts the remote nodes that have transporter error alarms which are neither dismissed nor yet
 * viewed, using one native SQL query in a read-only transaction. The query yields one row per
 * matching node, so the number of rows is the result. Any exception, including a missing session
 * or a database error, is swallowed and reported as zero.
 */
package com.company.product.services.transporter.core.notification;

import com.company.product.constants.ResourceConstants;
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
public class TransporterNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Returns the number of distinct nodes with such alarms, not the number of alarm events.
     */
    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            final StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select rn.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, RemoteNodes as rn");
            sqlQueryBuilder.append(" where e.lparam = rn.id");

            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // Only events added after the node's last viewed mark count; a null viewed value is
            // treated as 0, so every matching event of a never-viewed node counts.
            sqlQueryBuilder.append(" and e.added > (case when rn.viewed is null then 0 else rn.viewed end)");
            sqlQueryBuilder.append(" group by rn.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            final Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());
            sqlQuery.setParameter("rParam", ResourceConstants.TYPE.TRANSPORTER.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Type and severity are bound as enum ordinals, so the stored columns match by
            // constant position; reordering those enum constants changes what this query finds.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            final List<?> list = sqlQuery.list();
            // For example, node A with 3 matching events and node B with 1 give two rows, so the
            // result is 2.
            return list.size();
        } catch (Throwable t) {
            // any failure counts as no failed transporters
        }
        return 0;
    }
}
