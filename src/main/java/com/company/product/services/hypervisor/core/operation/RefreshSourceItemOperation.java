/*
 * refresh walks the request's source items, looks up each one's hypervisor type and gathers the
 * items into groups by type. It then hands each group, together with the request's stop listener,
 * to the discovery integration registered for that type.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes source items from their platforms: the items are grouped by hypervisor type and each
 * group goes to the discovery integration of its type.
 */
@Component
public class RefreshSourceItemOperation {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    public void refresh(RefreshSourceItemsRequest request) throws HypervisorDiscoveryServiceException {
        // LinkedHashMap keeps the types in the order they first appear, so the integrations run in
        // that order. For example, items of types A, B, A give group A with two items, then group
        // B with one.
        Map<CommonConstants.HvType, Collection<SourceItem>> byType = new LinkedHashMap<>();
        for (SourceItem sourceItem : request.getSourceItems()) {
            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromInstance(sourceItem).getHvType();
            byType.computeIfAbsent(hvType, type -> new ArrayList<>()).add(sourceItem);
        }

        for (Map.Entry<CommonConstants.HvType, Collection<SourceItem>> entry : byType.entrySet()) {
            // The integration map is looked up again for every type, not once before the loop.
            HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(entry.getKey());
            // An unregistered type stops the whole refresh with FeatureNotSupportedException.
            // Groups handled before it are already refreshed; groups after it are not.
            if (integration == null) {
                throw new FeatureNotSupportedException("source type not supported: " + entry.getKey());
            }
            integration.refresh(entry.getValue(), request.getStopListener());
        }
    }
}
