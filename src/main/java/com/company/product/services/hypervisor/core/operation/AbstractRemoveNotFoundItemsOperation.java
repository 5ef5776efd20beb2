/*
 * Base for platform removals of the items a refresh no longer found. run does nothing when nothing
 * is planned; otherwise it passes the map from inventory type to id sets to removeItems, which
 * each subclass implements using the injected resolver and alerter.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Removes the inventory items that a refresh of a discovery item no longer found. The items come
 * grouped by inventory type as sets of ids; each platform removes its own types.
 */
public abstract class AbstractRemoveNotFoundItemsOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    public void run(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception {
        // A null or empty plan returns at once, so removeItems is never reached through run with
        // either one.
        if (plannedForRemoval == null || plannedForRemoval.isEmpty()) {
            return;
        }
        removeItems(di, plannedForRemoval);
    }

    public abstract void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception;
}
