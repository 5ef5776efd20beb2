/*
 * Counts the backup repositories that have unseen failure alarms, for use as a notification
 * figure. A single read-only native SQL query joins events to repositories by the event's lparam.
 * It keeps only undismissed error-severity alarms with no job id. It also keeps only events added
 * after the repository's viewed mark. It returns one row per repository that has any such event.
 */
package com.company.product.services.backup.core.notification;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RepositoryNotificationDao {
    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Returns the number of grouped rows, meaning repositories and not events. For example, 5
     * alarms spread over 2 repositories gives 2.
     */
    @Transactional(readOnly = true)
    public int countFailed() {
        try {
            StringBuilder sqlQueryBuilder = new StringBuilder();
            sqlQueryBuilder.append(" select br.id, count(e.id)");
            sqlQueryBuilder.append(" from events as e, BackupRepositories as br");
            sqlQueryBuilder.append(" where e.lparam = br.id");
            sqlQueryBuilder.append(" and e.jobId is null");
            sqlQueryBuilder.append(" and e.rParam = :rParam");
            sqlQueryBuilder.append(" and e.dismissed = :dismissed");
            sqlQueryBuilder.append(" and e.type = :type");
            sqlQueryBuilder.append(" and e.severity = :severity");
            // A repository with a null viewed value is compared against 0, so all its matching
            // events count as unseen.
            sqlQueryBuilder.append(" and e.added > (case when br.viewed is null then 0 else br.viewed end)");
            sqlQueryBuilder.append(" group by br.id");
            sqlQueryBuilder.append(" having count(e.id) > 0");

            @SuppressWarnings("deprecation")
            Query sqlQuery = sessionFactory.getCurrentSession().createNativeQuery(sqlQueryBuilder.toString());

            sqlQuery.setParameter("rParam", ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid());
            sqlQuery.setParameter("dismissed", false);
            // Event type and severity are bound as enum ordinals, so the stored columns must
            // follow the enum declaration order.
            sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
            sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

            return sqlQuery.list().size();
        } catch (Throwable t) {
            // the count is informational only, so failures yield zero
            return 0;
        }
    }
}
