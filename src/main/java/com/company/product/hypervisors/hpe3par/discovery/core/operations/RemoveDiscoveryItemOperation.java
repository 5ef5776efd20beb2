/*
 * Supplies the HPE 3PAR item's content step to the removal logic inherited from
 * AbstractRemoveOperation. The explicit bean name keeps it apart from other beans that would get
 * Spring's default name for this class name.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.stereotype.Component;

/**
 * Removes an HPE 3PAR discovery item. Only counts are stored for it, so it has no contents of its
 * own to remove first.
 */
@Component("Hpe3ParRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<Hpe3ParDiscoveryItem> {

    /**
     * Left empty, so only the inherited steps act on the item.
     */
    @Override
    protected void removeDiscoveryItemContents(Hpe3ParDiscoveryItem discoveryItem) {
        // nothing is stored under the item
    }
}
