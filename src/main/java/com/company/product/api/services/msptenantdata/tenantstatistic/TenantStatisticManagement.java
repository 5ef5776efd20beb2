/*
 * Declares the calls a client makes for tenant statistics: collecting them, summarizing all
 * tenants, and listing tenants with their collected counts one filtered page at a time. Every call
 * except the debug-mode check reports failure by throwing TenantStatisticManagementException, so
 * callers must handle that checked exception.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic;

import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticsDataResponse;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.TenantListRequest;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.api.services.multitenancy.dto.SummaryTenantsStatisticsDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the TenantStatisticManagement action; TenantStatisticFacade implements it.
 */
public interface TenantStatisticManagement {

    CollectTenantStatisticsDataResponse collectTenantStatisticsData() throws TenantStatisticManagementException;

    SummaryTenantsStatisticsDto getSummaryTenantsStatistic() throws TenantStatisticManagementException;

    ListResponse<TenantBasicInfoDto> getListTenants(TenantListRequest request) throws TenantStatisticManagementException;

    boolean isTenantDataCollectDebugMode();
}
