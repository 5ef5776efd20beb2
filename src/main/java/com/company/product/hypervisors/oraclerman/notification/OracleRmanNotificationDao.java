/*
 * Counts Oracle RMAN discovery items that have undismissed error alarms added after the item was
 * last viewed. It runs a native SQL query on the current Hibernate session inside a read-only
 * transaction.
 */
package com.company.product.hypervisors.oraclerman.notification;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

 /**
  * Responsible for selecting erroneous items from database using SQL queries
  * 
  *
  */
@Repository
public class OracleRmanNotificationDao {
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Transactional(readOnly=true)
	public int countFailed() {
		try {
			StringBuilder sqlQueryBuilder = new StringBuilder();
			sqlQueryBuilder.append(" select di.id, count(e.id)");
			sqlQueryBuilder.append(" from events as e, oraclerman_DiscoveryItems as di");
			sqlQueryBuilder.append(" where e.lparam = di.id");
			sqlQueryBuilder.append(" and e.jobId is null");
			sqlQueryBuilder.append(" and e.rParam = :rParam");
			sqlQueryBuilder.append(" and e.dismissed = :dismissed");
			sqlQueryBuilder.append(" and e.type = :type");
			sqlQueryBuilder.append(" and e.severity = :severity");
			// A never-viewed item has a null viewed value, which is treated as 0, so every
			// matching event of that item counts as new.
			sqlQueryBuilder.append(" and e.added > (case when di.viewed is null then 0 else di.viewed end)");
			// Grouping yields one row per item, so the result is the number of items, not the
			// number of events; for example, item A with 3 errors and item B with 1 gives 2.
			sqlQueryBuilder.append(" group by di.id");
			sqlQueryBuilder.append(" having count(e.id) > 0");

			Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());

			// Only events whose rParam is the discovery item type UUID are matched, and lparam
			// then joins them to the item id.
			sqlQuery.setParameter("rParam", OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid());
			sqlQuery.setParameter("dismissed", false);
			// Event type and severity are stored as enum ordinals, so reordering those enum
			// constants would change what matches.
			sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
			sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());

			return sqlQuery.list().size();
		} catch (Throwable t) {
			// failures are reported as no failed items
		}
		return 0;
	}
}
