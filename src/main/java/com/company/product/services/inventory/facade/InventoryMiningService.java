/*
 * Reads discovery items through the mining integration that matches the currently configured
 * external database. Each lookup reads the current DatabaseSettings and picks the
 * InventoryMiningIntegration registered for settings.getType(). The query methods run in read-only
 * transactions, and every public method wraps any Throwable in InventoryMiningServiceException.
 */
package com.company.product.services.inventory.facade;

import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.path.InventoryMiningServiceException;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListResponse;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InventoryMiningService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Transactional(readOnly = true)
    public GetDiscoveryItemListResponse getDiscoveryItems(GetDiscoveryItemListRequest request) throws InventoryMiningServiceException {
        try {
            // The count is taken first because the list fetch receives it. The integration, and
            // with it the database settings, is resolved anew for each of the two calls.
            long total = getInventoryMiningIntegration().countDiscoveryItems(request);
            List<DiscoveryItemMiningDto> discoveryItems = getInventoryMiningIntegration().getDiscoveryItems(request, total);
            return new GetDiscoveryItemListResponse().setTotal(total).setList(discoveryItems);
        } catch (Throwable t) {
            throw new InventoryMiningServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getNumberInventories() throws InventoryMiningServiceException {
        try {
            // An empty DataFilter with no search text counts every discovery item the integration
            // reports.
            return getInventoryMiningIntegration().countDiscoveryItems(new GetDiscoveryItemListRequest()
                    .setFilter(new DataFilter()));
        } catch (Throwable t) {
            throw new InventoryMiningServiceException(t);
        }
    }

    public InventoryMiningIntegration getInventoryMiningIntegration() throws InventoryMiningServiceException {
        try {
            DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
            // IntegrationHolder.get throws FeatureNotSupportedException when no integration is
            // registered for the database type; the catch below wraps that as well.
            return integrationLocatorService.getIntegrations(InventoryMiningIntegration.class)
                    .get(settings.getType());
        } catch (Throwable t) {
            throw new InventoryMiningServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countLocalTenantDiscoveryItems() throws InventoryMiningServiceException {
        try {
            DataFilter filter = DataFilter.createSortedByName();
            // Calls this class's own getDiscoveryItems directly on the instance, so the work stays
            // inside this method's read-only transaction.
            GetDiscoveryItemListResponse response = getDiscoveryItems(new GetDiscoveryItemListRequest()
                                                    .setFilter(filter)
                                                    .setSearchText(null));
            // Local-tenant items are those whose masterVid StringUtils.isEmpty reports as empty.
            // For example, five fetched items, two of them with a master vid, give 3.
            List<DiscoveryItemMiningDto> discoveryItems = response.getList().stream()
                    .filter(t -> StringUtils.isEmpty(t.getMasterVid()))
                    .collect(Collectors.toList());
            return discoveryItems.size();
        } catch (Throwable t) {
            throw new InventoryMiningServiceException(t);
        }
    }
}
