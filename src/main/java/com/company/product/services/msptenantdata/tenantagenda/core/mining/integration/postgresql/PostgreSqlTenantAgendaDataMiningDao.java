/*
 * Replaces three inherited agenda lookups with PostgreSQL native SQL, run in read-only
 * transactions on the current Hibernate session. Each query joins TenantActivities to Tenants,
 * keeps only rows with a tenant id, maps rows straight onto TenantAgenda and sorts by id, then
 * creation time. Enum parameters are bound as ordinals, so stored integers depend on enum
 * declaration order.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.mining.integration.postgresql;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msptenantdata.tenantagenda.core.mining.TenantAgendaDataMiningDao;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PostgreSqlTenantAgendaDataMiningDao extends TenantAgendaDataMiningDao {

	@Autowired
	private SessionFactory sessionFactory;
	
	@Override
	@Transactional(readOnly = true)
	public List<TenantAgenda> getTenantAgendaByTypeAndSearchText(TenantAgenda.TYPE type, String searchText, boolean running) {
		// A null idItemExecution marks an unfinished row, the opposite of the finished query
		// below. coalesce counts a null running flag as false, so running=false also returns rows
		// never flagged.
		String sql = "SELECT a.* FROM TenantActivities a LEFT JOIN Tenants t ON a.tenantId = t.id WHERE a.tenantId IS NOT NULL "
				+ "AND a.type = :type "
				+ "AND coalesce(a.running, false) = :running "
				+ "AND a.idItemExecution IS NULL ";
		// The LEFT JOIN keeps agendas whose tenant row is missing; their null t.name can then
		// match only through a.name. A null searchText adds no filter.
		if (searchText != null) {
			sql += "AND (LOWER(t.name) LIKE :text OR LOWER(a.name) LIKE :text) ";
		}
		sql += "ORDER BY a.id ASC, a.createdTime ASC";
		
		Query query = sessionFactory.getCurrentSession().createNativeQuery(sql, TenantAgenda.class);
		
		query.setParameter("type", Integer.valueOf(type.ordinal()));
		query.setParameter("running", Boolean.valueOf(running));
		if (searchText != null) {
			// Both sides are lowercased, so matching ignores case: "Daily" becomes "%daily%" and
			// matches "Nightly daily backup".
			query.setParameter("text", "%" + searchText.toLowerCase() + "%");
		}
		
		return query.getResultList();
	}

	@Override
	@Transactional(readOnly = true)
	public List<TenantAgenda> getFinishedTenantAgendaByTypeAndSearchText(TenantAgenda.TYPE type, String searchText) {
		// No running flag is checked here; a non-null idItemExecution alone marks a row finished.
		String sql = "SELECT a.* FROM TenantActivities a LEFT JOIN Tenants t ON a.tenantId = t.id WHERE a.tenantId IS NOT NULL " 
								+ "AND a.type = :type "
								+ "AND a.idItemExecution IS NOT NULL ";
		
		if (searchText != null) {
			sql += "AND (LOWER(t.name) LIKE :text OR LOWER(a.name) LIKE :text) ";
		}
		sql += "ORDER BY a.id ASC, a.createdTime ASC";
		
		Query query = sessionFactory.getCurrentSession().createNativeQuery(sql, TenantAgenda.class);
		
		query.setParameter("type", Integer.valueOf(type.ordinal()));
		
		if (searchText != null) {
			query.setParameter("text", "%" + searchText.toLowerCase() + "%");
		}
		
		return query.getResultList();
	}

	@Override
	@Transactional(readOnly = true)
	public List<TenantAgenda> getTenantAgendaContainTriggeredJobSchedule(String tid, String schTriggerItem) {
		// The INNER JOIN drops agendas without a tenant, and tid is compared with the tenant uuid,
		// not its id. A row needs an enabled job schedule, either the run-after-job retention type
		// or the trigger schedule type, and a trigger item equal to schTriggerItem.
		String sql = "SELECT a.* FROM TenantActivities a INNER JOIN Tenants t ON a.tenantId = t.id "
				+ "WHERE a.tenantId IS NOT NULL AND a.type = :type AND a.idItemExecution IS NULL "
				+ "AND t.uuid = :tid "
				+ "AND a.jobSchEnabled = TRUE "
				+ "AND ((a.jobSchRetentionType IS NOT NULL "
					+ "AND a.jobSchRetentionType = :jobSchRtnType) "
					+ "OR (a.schType = :schType)) "
				+ "AND a.schTriggerItem IS NOT NULL "
				+ "AND a.schTriggerItem = :schTriggerItem "
				+ "ORDER BY a.id ASC, a.createdTime ASC";
		
		Query query = sessionFactory.getCurrentSession().createNativeQuery(sql, TenantAgenda.class);
		query.setParameter("tid",tid);
		// The agenda type is fixed to JOB here; callers cannot choose it.
		query.setParameter("type", Integer.valueOf(TenantAgenda.TYPE.JOB.ordinal()));
		query.setParameter("jobSchRtnType", Integer.valueOf(JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB.ordinal()));
		query.setParameter("schType", Integer.valueOf(ScheduleConstants.ScheduleType.TRIGGER.ordinal()));
		query.setParameter("schTriggerItem", schTriggerItem);
		
		return query.getResultList();
	}

}
