/*
 * Counts the tape devices and the tape cartridges that have unread error alarms, using native SQL
 * over the events table joined to the resource table. Both methods follow one shape: events match
 * a resource id through lparam and are limited to undismissed ALARM events of ERROR severity with
 * no job. Only events added after the resource's viewed mark count, and the rows are grouped per
 * resource. The number of rows is the result, and any failure returns 0.
 */
package com.company.product.services.tape.core.notification;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TapeNotificationDao {
	
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;
	
	
	
	/**
	 *
	 * @return count of devices from which there are unread errors
	 */
	@Transactional(readOnly = true)
	public int countFailedTapeDevices() {
		try {
			new DateTime();
			
			StringBuilder sqlQueryBuilder = new StringBuilder();
			// Each row is one resource id with its error count. Only the row count is used, so the
			// method counts resources, not events.
			sqlQueryBuilder.append(" select td.id, count(e.id)");
			sqlQueryBuilder.append(" from events as e, TapeDevices as td");
			
			sqlQueryBuilder.append(" where e.lparam = td.id");
			sqlQueryBuilder.append(" and e.jobId is null");
			
			sqlQueryBuilder.append(" and e.rParam in :rParam");
			sqlQueryBuilder.append(" and e.dismissed = :dismissed");
			sqlQueryBuilder.append(" and e.type = :type");
			sqlQueryBuilder.append(" and e.severity = :severity");
			// Only events newer than the resource's viewed mark count. A null viewed is treated as
			// 0, so every matching event counts.
			sqlQueryBuilder.append(" and e.added > (case when td.viewed is null then 0 else td.viewed end)");
			
			sqlQueryBuilder.append(" group by td.id");
			sqlQueryBuilder.append(" having count(e.id) > 0");
			
			Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());

			// A device event may carry either the standalone drive type uuid or the library type
			// uuid, which is why the query uses an IN list.
			sqlQuery.setParameterList("rParam", CollectionUtils.arl(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid(), ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid()));

			sqlQuery.setParameter("dismissed", false);
			// Type and severity are compared as enum ordinals, so reordering those enums changes
			// which rows match.
			sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
			sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
			
			return sqlQuery.list().size();
		} catch (Throwable t) {
			// Any error yields a count of 0 instead of reaching the caller.
			return 0;
		}
	}
	
	/**
	 *
	 * @return count of tape cartridge from which there are unread errors
	 */
	@Transactional(readOnly = true)
	public int countFailedTapeCartridges() {
		try {
			new DateTime();
			
			StringBuilder sqlQueryBuilder = new StringBuilder();
			sqlQueryBuilder.append(" select tc.id, count(e.id)");
			sqlQueryBuilder.append(" from events as e, TapeCartridges as tc");
			
			sqlQueryBuilder.append(" where e.lparam = tc.id");
			sqlQueryBuilder.append(" and e.jobId is null");
			
			// Unlike the device query, cartridges match a single type uuid by equality.
			sqlQueryBuilder.append(" and e.rParam = :rParam");
			sqlQueryBuilder.append(" and e.dismissed = :dismissed");
			sqlQueryBuilder.append(" and e.type = :type");
			sqlQueryBuilder.append(" and e.severity = :severity");
			sqlQueryBuilder.append(" and e.added > (case when tc.viewed is null then 0 else tc.viewed end)");
			
			sqlQueryBuilder.append(" group by tc.id");
			sqlQueryBuilder.append(" having count(e.id) > 0");
			
			Query sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlQueryBuilder.toString());

			sqlQuery.setParameter("rParam", ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid());

			sqlQuery.setParameter("dismissed", false);
			sqlQuery.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
			sqlQuery.setParameter("severity", PlatformEventConstants.SEVERITY.ERROR.ordinal());
			
			// For example, three cartridges with any number of new errors each give 3.
			return sqlQuery.list().size();
		} catch (Throwable t) {
			return 0;
		}
	}
	
	
	public static void main(String[] args) {
		System.out.println(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid());
	}
}
