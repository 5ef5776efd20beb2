/*
 * Builds an inventory tree under a given root node for Hyper-V clusters and hosts. getOrCreateNode
 * creates a node per object, links it under its parent node by walking parents recursively, and
 * caches nodes per class and id. Repeated or shared ancestors therefore attach only once. After
 * collection, sortContainerNodes orders the tree in place. A context holds state for one build and
 * is not meant to be shared between builds.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.collector;

import com.company.product.api.hypervisors.hyperv.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an inventory tree under a given root, reusing nodes already created for the same cluster
 * or host.
 */
public class InventoryCollectContext {
    /**
     * The root is returned when the object matches it, but it is never created or cached here.
     */
    private final InventoryNode root;
    /**
     * Only HypervCluster and HypervHost have maps. Objects passed to getOrCreateNode, and their
     * non-discovery parents, must resolve to one of these classes.
     */
    private final Map<Class, Map<Long, InventoryNode>> index = CollectionUtils.map(
                HypervCluster.class, new HashMap<>(3),
                HypervHost.class, new HashMap<>(5)
                );
    private final InventoryNodeService inventoryNodeService;

    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService) {
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
    }

    public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
        Class clazz = CommonUtils.resolveClass(object);
        // The outer lookup yields null for any class without a map, and calling get on that fails.
        InventoryNode node  = index.get(clazz).get(object.getId());
        if (node == null) {
            // The root is matched by both id and type name and is never put in the index, so this
            // comparison repeats on every lookup.
            if (object.getId().equals(root.getIdentifier()) && root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(object).getTypeName())) {
                return root;
            }
            // A node is created only on a cache miss, so each cluster or host gets exactly one
            // node per context.
            node = inventoryNodeService.create(object);
            // The node is indexed before its parent is resolved. It is attached only once, because
            // later calls return it from the index.
            index.get(clazz).put(object.getId(), node);

            // The object must implement Hierarchical, or this cast fails.
            Identifiable parent = (Identifiable)((Hierarchical)object).getParent();
            // Objects with no parent, or with a discovery item as parent, hang directly under the
            // root.
            if (parent != null && !(parent instanceof HypervDiscoveryItem)) {
                // Recursion walks up one level at a time. For host H in cluster C, the call for H
                // creates H, recurses to C, creates C under the root (its parent is a discovery
                // item), then adds H to C. A later host H2 in C finds C in the index and is only
                // added to it.
                InventoryNode parentNode = getOrCreateNode(parent);
                if(parentNode != null) {
                    // The shared immutable empty list must be replaced before adding children
                    if(parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(node);
                }
            } else {
                // The root's children list is not replaced here, unlike a parent node's.
                root.addChild(node);
            }
        }

        return node;
    }

    /**
     * Sorts the list in place, so it must be mutable, then recurses into child lists. A list whose
     * first child is a VM node keeps its insertion order.
     */
    public void sortContainerNodes(List<InventoryNode> children) {
        // Uses InventoryNode's natural ordering.
        children.sort(Comparable::compareTo);
        for(InventoryNode node : children) {
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                // Only the first child is inspected, so a list is treated as a VM list whenever it
                // starts with a VM node.
                InventoryNode sample = node.getChildren().get(0);
                if (sample instanceof VirtualMachineNodeDto) {
                    continue;
                }
                sortContainerNodes(node.getChildren());
            }
        }
    }

}
