/*
 * Builds one inventory tree per collection pass, and it keeps state across calls, so one instance
 * serves one tree. getOrCreateNode returns the root for the root's own object. It returns a cached
 * node for an object seen before. Otherwise it creates the node through InventoryNodeService,
 * caches it and attaches it, climbing to the parent recursively in an unfiltered view.
 */
package com.company.product.hypervisors.s3compatible.inventory.collector;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the inventory tree of the S3 compatible storages and their buckets under a given root, one node per item. Each
 * node hangs under the node of its parent, or under the root when it has none or is the root's
 * child; in a filtered (search) view every node hangs directly under the root, since its parent
 * need not match the filter.
 */
public class InventoryCollectContext {
    /**
     * The tree's top node; objects with no parent, and every object in a filtered view, attach
     * here.
     */
    private final InventoryNode root;
    private final InventoryNodeService inventoryNodeService;
    /**
     * When true, parents are never resolved and the tree is only one level deep under the root.
     */
    private final boolean isFiltered;
    /**
     * Keyed first by resolved class, then by id, so objects of different types that share an id
     * get distinct nodes.
     */
    private final Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(3);

    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean isFiltered) {
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
        this.isFiltered = isFiltered;
    }

    /**
     * The node of the item, made and attached on first request.
     */
    public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
        // The root is matched by both id and type name; an object with a null id never matches.
        if (object.getId() != null && object.getId().equals(root.getIdentifier())
                && InventoryTypeService.getTypeInfoFromInstance(object).getTypeName().equals(root.getType())) {
            return root;
        }

        // Class is resolved through CommonUtils before keying, so every object that resolves to
        // the same class shares one id map.
        Map<Long, InventoryNode> nodes = index.computeIfAbsent(CommonUtils.resolveClass(object), c -> new HashMap<>());
        InventoryNode node = nodes.get(object.getId());
        if (node != null) {
            return node;
        }

        // Stored before the parent is resolved, so a parent chain that leads back to this object
        // finds it cached instead of recursing again.
        node = inventoryNodeService.create(object);
        nodes.put(object.getId(), node);

        Identifiable parent = object instanceof Hierarchical ? (Identifiable) ((Hierarchical) object).getParent() : null;
        // Recursion creates missing ancestors on demand; e.g. for an object whose parent has no
        // parent, the parent node is created and attached to the root, then this node is attached
        // to it.
        InventoryNode parentNode = isFiltered || parent == null ? root : getOrCreateNode(parent);
        // The shared immutable empty list is replaced before a child is added.
        if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
            // Sized for a few children; the list grows as needed.
            parentNode.setChildren(new ArrayList<>(5));
        }
        // Only reached for a newly created node, so each node is attached to exactly one parent
        // once.
        parentNode.addChild(node);
        return node;
    }
}
