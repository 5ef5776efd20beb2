/*
 * Tells whether any licensing error alarm is still undismissed and was raised after the user last
 * viewed licensing. It reads the last-viewed time from settings, builds a native SQL count over
 * the events table and reduces the count to a 0/1 flag. Any failure is treated as no failures.
 */
package com.company.product.services.licensing.core.notification;

import com.company.product.PlatformConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.math.BigInteger;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class LicenseNotificationDao {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    /**
     * Returns a flag rather than a count, so callers get 1 for any number of matching events and 0
     * for none.
     */
    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            // The setting holds epoch milliseconds as text. If it is missing, no time filter is
            // applied and every matching alarm is counted.
            String licenseViewed = settingsService.getValue("system.licensing.last.viewed.time");
            DateTime viewedTime = (licenseViewed != null) ? new DateTime(Long.valueOf(licenseViewed)) : null;

            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select count(e.id)");
            sqlQueryBuilder.append(" from events as e");
            sqlQueryBuilder.append(" where e.jobId is null");
            sqlQueryBuilder.append(" and e.source = :source");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");

            // This check and the parameter binding below must stay in step, or the query will have
            // an unbound or unknown parameter.
            if (viewedTime != null) {
                sqlQueryBuilder.append(" and e.added > :viewedTime");
            }

            // getCurrentSession needs the transaction opened by @Transactional. The query is
            // native SQL, so table and column names must match the database schema.
            Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());

            // Enum values are stored as ordinals, so reordering the enum constants would change
            // which rows match.
            sqlQuery.setParameter("source", EventConstants.SOURCE.LICENSING.ordinal());
            sqlQuery.setParameter("dismissed", false);
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

            if (viewedTime != null) {
                // The Joda DateTime is bound through the platform's custom Hibernate type, because
                // Hibernate has no built-in mapping for it.
                sqlQuery.setParameter("viewedTime", viewedTime, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
            }

            // A native count comes back as BigInteger. If the driver returned another numeric
            // type, this cast would throw and the catch would turn it into 0.
            BigInteger failedTotalCount = (BigInteger) sqlQuery.uniqueResult();

            // For example, a count of 7 gives 1 and a count of 0 gives 0.
            return failedTotalCount.intValue() > 0 ? 1 : 0;
        } catch (Throwable t) {
            // any failure is reported as no failed notifications
        }


        // Reached only when the query or the setting lookup threw.
        return 0;
    }
}
