/*
 * Counts the events that are monitoring alarms of error severity and have not been dismissed.
 * countFailed runs one native SQL count in a read-only transaction on the session bound to the
 * current thread, so it must run where Spring can open that transaction.
 */
package com.company.product.services.monitoring.notification.core;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.math.BigInteger;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class MonitoringNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            // This is native SQL, not HQL, and the source, type and severity columns are compared
            // with enum ordinal values. Reordering those enum constants would change which rows
            // match.
            String sqlQueryBuilder = " select count(e.id) from events as e"
                    + " where e.source = :source"
                    + " and e.dismissed = :dismissed"
                    + " and e.type = :type"
                    + " and e.severity = :severity";
            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder);
            sqlQuery.setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
            // The cast expects the driver to return the count as BigInteger. Any other type
            // throws, and the catch then turns that into 0. intValue keeps only the low 32 bits of
            // a count beyond int range.
            BigInteger failedTotalCount = (BigInteger) sqlQuery.uniqueResult();
            return failedTotalCount.intValue();
        } catch (Throwable t) {
            // failures are reported as no failed events
        }
        return 0;
    }

}
