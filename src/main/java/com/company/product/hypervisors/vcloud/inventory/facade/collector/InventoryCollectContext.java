/*
 * Caches nodes by vid, so an item appears once even when several children share it as parent.
 * getOrCreateNode checks the cache, returns the root for the root's own item, or creates a node
 * and then recursively attaches it under its parent's node, so the tree grows upward from whatever
 * items the caller passes. sortContainerNodes is meant for the finished tree. The cache and root
 * are fixed for the context's lifetime and the cache is never cleared.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.collector;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the vCloud inventory tree under a given root: each item gets one node, hung under the
 * node of its parent; items whose parent is the discovery item hang under the root.
 */
public class InventoryCollectContext {

    private final InventoryNode root;
    private final InventoryNodeService inventoryNodeService;
    private final boolean filtered;
    /**
     * Maps a vid to its node. The root is never stored here, so it is recognised afresh by id and
     * type every time it is asked for.
     */
    private final Map<String, InventoryNode> index = new HashMap<>();

    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean filtered) {
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
        this.filtered = filtered;
    }

    /**
     * Whether the tree shows only what a search matched, with the parents leading to it.
     */
    public boolean isFiltered() {
        return filtered;
    }

    /**
     * The node of the item, created with the nodes of its parents on the first call. Every node
     * gets a list of children it can be given more children in.
     */
    public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
        String vid = InventoryTypeService.toVid(object);
        InventoryNode node = index.get(vid);
        if (node != null) {
            return node;
        }
        // Both the id and the type name must match. For example, a VM and a vApp that share an id
        // are told apart by type, and only the root's own item returns the root, which is neither
        // cached nor attached anywhere.
        if (object.getId().equals(root.getIdentifier())
                && InventoryTypeService.getTypeInfoFromInstance(object).getTypeName().equals(root.getType())) {
            return root;
        }
        // The node is cached before climbing to its parent, so the recursion never makes a second
        // node for an item it has already reached.
        node = inventoryNodeService.createWithChildren(object, new ArrayList<>(5));
        index.put(vid, node);

        // A non-root item that is not Hierarchical fails here with ClassCastException.
        Hierarchical parent = ((Hierarchical) object).getParent();
        // The parent's node is made first if needed. The climb stops at a cached item, the root
        // item, or a parent that is null, not Identifiable, or the discovery item; the last three
        // hang under root. For example, a VM in a new vApp creates the vApp node under the vApp's
        // own parent, then adds the VM under it.
        if (parent instanceof Identifiable && !(parent instanceof VcloudDiscoveryItem)) {
            getOrCreateNode((Identifiable) parent).addChild(node);
        } else {
            root.addChild(node);
        }
        return node;
    }

    /**
     * Sorts the nodes by name, in place, at every level.
     */
    public void sortContainerNodes(List<InventoryNode> children) {
        // Uses InventoryNode's own compareTo and goes depth-first, so each level is sorted before
        // its children.
        children.sort(Comparable::compareTo);
        for (InventoryNode node : children) {
            // Nodes whose child list is null or empty are skipped, so a null list is never sorted.
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                sortContainerNodes(node.getChildren());
            }
        }
    }
}
