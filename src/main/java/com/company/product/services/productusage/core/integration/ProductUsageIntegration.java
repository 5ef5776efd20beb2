/*
 * Contract for contributors to a product usage bundle: each updates the inventory, tenant
 * inventory and job data objects passed in, and fills default job statistics. Storage device and
 * job updates have default bodies that do nothing, and replication from backup is reported
 * unsupported unless overridden.
 */
package com.company.product.services.productusage.core.integration;

import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.StorageDeviceData;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.ProductUsageServiceException;

public interface ProductUsageIntegration<T extends ProductUsageContext> {

    void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException;

    void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException;

    void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException;

    default void updateStorageDeviceData(StorageDeviceData storageDeviceData) throws ProductUsageServiceException {
    }

    default T updateJobInfo(JobInfo jobInfo, Job job, @N T context) throws ProductUsageServiceException {
        return null;
    }

    void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException;

    default boolean supportsReplicationFromBackup() {
        return false;
    }
}
