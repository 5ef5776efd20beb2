/*
 * Groups one tenant's counts by kind, and repositories use RepositoryStatisticsInfo to add storage
 * figures. runningActivityCount is a primitive int, so it reads 0 when never set, while each group
 * stays null until filled.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The statistics that a tenant collected for its MSP.
 */
@Data
@Accessors(chain = true)
public class TenantStatisticsInfo {

    private ItemStatisticsInfo tenantStatistics;

    private ItemStatisticsInfo inventoryStatistics;

    private ItemStatisticsInfo transporterStatistics;

    private RepositoryStatisticsInfo repositoryStatistics;

    private ItemStatisticsInfo jobStatistics;

    private ItemStatisticsInfo otherStatistics;

    private int runningActivityCount;
}
