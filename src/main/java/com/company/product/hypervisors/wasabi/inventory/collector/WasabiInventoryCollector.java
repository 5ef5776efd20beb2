/*
 * Plugs the accounts' discovery items into the shared inventory collector while offering no
 * inventory tree of their own. Views and listable types come back empty, so the base collector has
 * nothing to list. Any request that still reaches collect, search or convertToDIDto fails with a
 * FeatureNotSupportedException wrapped in the declared InventoryCollectorException. listChildren
 * throws the unwrapped exception, as it declares no checked one. Only two hooks do real work:
 * getDiscoveryItemClass names WasabiDiscoveryItem, and convertSpecificDetail copies the common
 * data.
 */
package com.company.product.hypervisors.wasabi.inventory.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The inventory of the Wasabi accounts. The API has no Wasabi view, no listable Wasabi type and
 * no Wasabi discovery item DTO, so this collector builds no tree: it is asked for none.
 */
@Component
public class WasabiInventoryCollector extends AbstractInventoryCollector {

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        // An empty list rather than null, so callers can iterate it and simply find no view.
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // Empty, so listing can never be asked for any type of these accounts.
        return Collections.emptyList();
    }

    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        // The cause carries the reason, and the wrapper is the checked exception this signature
        // declares.
        throw new InventoryCollectorException(new FeatureNotSupportedException("no Wasabi inventory view"));
    }

    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        // Fails the same way as collect, since with no view there is nothing to search.
        throw new InventoryCollectorException(new FeatureNotSupportedException("no Wasabi inventory view"));
    }

    /**
     * Accounts and buckets hold no machines.
     */
    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) {
        return Collections.emptyList();
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
                                         @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) {
        // Thrown directly because this override declares no checked exception, which means
        // FeatureNotSupportedException is unchecked.
        throw new FeatureNotSupportedException("no listable Wasabi type");
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return WasabiDiscoveryItem.class;
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        throw new InventoryCollectorException(new FeatureNotSupportedException("no Wasabi discovery item dto"));
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Adds nothing beyond the common data, because there is no account-specific DTO to fill.
        convertCommonData(discoveryItem, dto);
    }
}
