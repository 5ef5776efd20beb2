/*
 * Supplies the account-specific part of removal to AbstractRemoveOperation: it deletes the regions
 * and buckets of one account in a single write transaction.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Removes a Wasabi account with its regions and their buckets, unless a job depends on it.
 */
@Component("WasabiRemoveDiscoveryItemOperation")
public class WasabiRemoveDiscoveryItemOperation extends AbstractRemoveOperation<WasabiDiscoveryItem> {

    @Override
    protected void removeDiscoveryItemContents(WasabiDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                List<WasabiRegion> regions = gr.getMultipleByAttribute(WasabiRegion.class, null, "discoveryItem", gr.reattach(di));
                // With no regions there are no buckets to look up. Otherwise buckets are removed
                // first, because each one references a region through a non-null RegionId.
                if (!regions.isEmpty()) {
                    gr.remove(gr.getMultipleByAttribute(WasabiBucket.class, null, "region", regions));
                    gr.remove(regions);
                }
            });
        } catch (Throwable t) {
            // Every failure, runtime errors included, is wrapped in the checked discovery
            // exception.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
