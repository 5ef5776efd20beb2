/*
 * Spring repository bean that inherits every tenant statistic mining query from
 * TenantStatisticDataMiningDao, adding nothing.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.integration.h2;

import com.company.product.services.msptenantdata.tenantstatistic.mining.integration.TenantStatisticDataMiningDao;

import org.springframework.stereotype.Repository;

@Repository
public class H2TenantStatisticDataMiningDao extends TenantStatisticDataMiningDao {

}
