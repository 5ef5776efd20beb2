/*
 * Base for VMware inventory view collectors. It holds the inventory node service and the generic
 * resolver, and gives subclasses helpers to load objects with optional name filtering, prune
 * folders by type, and turn objects into inventory nodes, either through a collect context or as
 * direct children of a node. Each public run form and create throws FeatureNotSupportedException
 * until a subclass overrides it. Callers must therefore call only the forms that the concrete
 * collector provides.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.VmwareNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractViewCollector {

    @Autowired
    protected InventoryNodeService inventoryNodeService;

    @Autowired
    protected GenericResolver gr;

    public AbstractViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr) {
        this.inventoryNodeService = inventoryNodeService;
        this.gr = gr;
    }

    /**
     * A null or empty filter returns all objects sorted by name, and any other value does a
     * partial-name search. The attribute name/value pairs are passed to both calls unchanged.
     */
    protected <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        return filter != null && !filter.isEmpty()
                ? gr.searchByPartialName(clazz, filter, attrNameValuePairs)
                : gr.getSortedByName(clazz, attrNameValuePairs);
    }

    // Removes folders whose mapped excluded-folder type is in excludeTypes
    protected void excludeFolders(Collection<Folder> folders, Set<String> excludeTypes) {
        // A null collection is ignored. Otherwise folders are removed in place, so the collection
        // must be modifiable, and excludeTypes must be non-null when there is at least one folder.
        if (folders != null) {
            folders.removeIf(folder -> {
                String type;
                // For example, with excludeTypes {VM_FOLDER}, a VM folder is removed and a HOST
                // folder is kept. A folder of any type other than the three listed makes the
                // exception propagate out of this method.
                switch (folder.getType()) {
                    case DATACENTER:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.DATACENTER_FOLDER.name();
                        break;
                    case VM:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name();
                        break;
                    case HOST:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.HOST_FOLDER.name();
                        break;
                    default:
                        throw new FeatureNotSupportedException("folder type not supported: " + folder.getType());
                }

                return excludeTypes.contains(type);
            });
        }
    }

    /**
     * A null collection is a no-op. The node returned for each object is discarded, so the call is
     * made only for its effect on the context.
     */
    protected void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context)
            throws InventoryNodeFactoryException {
        if (objects != null) {
            for (Identifiable o : objects) {
                context.getOrCreateNode(o);
            }
        }
    }

    /**
     * Unlike processNodes, items is not null-checked, so a null collection throws
     * NullPointerException. Each item gets a new node from the node service, added to the node in
     * iteration order.
     */
    protected void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    /*
     * The views of the collectors. Each collector overrides the forms it serves; the others are
     * not supported.
     */

    public List<InventoryNode> run() throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    public List<InventoryNode> run(@N String filter) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    public List<InventoryNode> run(@N String filter, int[] selectedItemTypes) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    /**
     * The overloads differ only by parameter types. A subclass must override the exact signature
     * its callers use, or they reach the throwing default.
     */
    public List<InventoryNode> run(@N String filter, VmwareConstants.TYPE itemType) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    public List<InventoryNode> run(Long id, @N String filter) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    public List<InventoryNode> run(@N Identifiable candidateRoot, @N String filter,
            ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    /**
     * The container node of the datastores of the datacenter, or of the datacenters without a
     * vCenter when it is null.
     */
    public VmwareNodeDto create(@N Datacenter dc) {
        // Throws like the run forms unless a subclass overrides it, and a null datacenter is
        // allowed.
        throw new FeatureNotSupportedException();
    }

}
