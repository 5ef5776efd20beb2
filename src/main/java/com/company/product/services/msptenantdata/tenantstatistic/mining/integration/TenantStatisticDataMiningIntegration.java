/*
 * Interface declaring four tenant statistic queries: a criteria listing narrowed by tenant filter
 * strings and service provider ids, rows of alarm severity counts for one source, tenant collect
 * info, and a last-data-updated write keyed by a non-null tenant id.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.integration;

import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface TenantStatisticDataMiningIntegration {

    ListResult getTenantStatisticByCriteria(Filter criteria, Collection<String> sttTenantFilter,
            Set<Long> serviceProviderIds);

    List<Object[]> getCountAlarmSeverityBySource(String source);
    
    Set<TenantDataCollectInfo> getSortedTenantDataCollectable();
    
    boolean updateLastDataUpdated(@NN Long tenantId, DateTime lastDataUpdated);
}
