/*
 * Declares the lookups and removals for tenant agenda records: lists of running, finished or
 * trigger-linked agendas filtered by type and search text, bulk removals for one tenant by id
 * list, type, batch offset or oldest-first limit, and the latest update or finished-execution
 * start time per tenant and agenda type.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.mining.integration;

import com.company.product.services.core.annotations.NN;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;

import java.util.List;

import org.joda.time.DateTime;

public interface TenantAgendaDataMiningIntegration {

	/**
	 * Only this method declares a checked Exception, so callers must catch or rethrow it.
	 */
	List<TenantAgenda> getRunningTenantActivities(int numOfActivity, int maxSelectCount, String en, List<Long> vidIgnoreList) throws Exception;

	List<TenantAgenda> getTenantAgendaByTypeAndSearchText(TenantAgenda.TYPE type, String searchText, boolean running);
	
	List<TenantAgenda> getFinishedTenantAgendaByTypeAndSearchText(TenantAgenda.TYPE type, String searchText);

	List<TenantAgenda> getTenantAgendaContainTriggeredJobSchedule(String tid, String wiName);

	int removeTenantAgendasByIdList(@NN Long tenantId, @NN List<Long> vidList);

	int removeTenantAgendasByTypes(@NN Long tenantId, List<Integer> types);

	int removeTenantAgendasInBatches(@NN Long tenantId, int offset);

	int removeOldestTenantAgendasWithLimit(@NN Long tenantId, int limit);

	List<TenantAgenda> getListEmptyTenantAgendaInsert(int limitValue);

	DateTime getLatestUpdated(Long tenantId, TenantAgenda.TYPE agendaType, TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE repositoryMaintenanceType);
	
	DateTime getLatestFinishedExecutionStarted(Long tenantId, TenantAgenda.TYPE agendaType);

}
