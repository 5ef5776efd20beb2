/*
 * Reports Wasabi figures to the product-usage service. When asked for discovered-inventory data,
 * it loads every stored WasabiDiscoveryItem, counts those whose type is WASABI and writes that
 * count into the object it was given. The other three callbacks have empty bodies, so this
 * integration adds nothing to inventory, tenant or job statistics.
 */
package com.company.product.hypervisors.wasabi.productusage;

import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.ProductUsageIntegration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WasabiProductUsageIntegration implements ProductUsageIntegration {

    @Autowired
    private GenericResolver gr;

    /**
     * Counts the discovered wasabi accounts and stores the number in the inventory data
     */
    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            int noOfWasabiAccount = 0;
            // Loads every discovery item, not only accounts. For example, three items of which two
            // have type WASABI give a count of 2.
            List<WasabiDiscoveryItem> wasabiDiscoveryItemList = gr.getAll(WasabiDiscoveryItem.class);
            // An empty list skips the loop, and the count stays 0.
            if (!wasabiDiscoveryItemList.isEmpty()) {
                for (WasabiDiscoveryItem wasabiDiscoveryItem : wasabiDiscoveryItemList) {
                    if (wasabiDiscoveryItem.getType() == WasabiDiscoveryItem.TYPE.WASABI)
                        noOfWasabiAccount++;
                }
            }
            // The count is set even when it is 0, so an empty list still stores a value.
            discoveredInventoryData.setNoOfDiscoveredWasabiAccounts(noOfWasabiAccount);
        } catch (Throwable t) {
            // Every failure, including one from the resolver, reaches the caller as
            // ProductUsageServiceException.
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {

    }

    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {

    }

    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {

    }

}
