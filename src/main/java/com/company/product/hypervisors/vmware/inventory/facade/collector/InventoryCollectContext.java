/*
 * Keeps one inventory node per item, keyed by class and id, and links each new node to its
 * parent's node as it is created. getOrCreateNode and getParentNode call each other, so asking for
 * a deep item also creates the missing ancestor nodes on the way up, unless collectedParentsOnly
 * is set. With that option on, only parents already in the index are found, so containers must be
 * requested before the items below them. sortContainerNodes is a separate pass over the finished
 * tree.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector;

import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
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
 * Builds a VMware inventory tree under a given root, one node per item. Each node hangs under the
 * node of its parent, or under the root when it has none; in a filtered (search) view every node
 * hangs directly under the root, since its parent need not match the filter.
 *
 * <p>Two options shape the monitoring views: a datacenter of a standalone host (one without a
 * vCenter) can be left out of the tree, its children going to the node above it; and parents can
 * be limited to the items already collected, so that a node whose ancestors were not collected
 * hangs under the root instead of bringing them in.
 */
public class InventoryCollectContext {

    private final InventoryNode root;
    private final InventoryNodeService inventoryNodeService;
    private final boolean isFiltered;
    private final boolean skipStandaloneDatacenters;
    private final boolean collectedParentsOnly;
    /**
     * Keyed first by resolved class and then by id, because ids are only unique within one type;
     * it holds at most one node per item.
     */
    private final Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(8);

    /**
     * Both options are off: standalone datacenters get nodes, and missing parents are created.
     */
    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean isFiltered) {
        this(root, inventoryNodeService, isFiltered, false, false);
    }

    /**
     * @param skipStandaloneDatacenters a datacenter without a vCenter gets no node
     * @param collectedParentsOnly a missing parent node is not created: the node hangs under the
     *                             nearest ancestor that has one, or the root
     */
    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean isFiltered,
                                   boolean skipStandaloneDatacenters, boolean collectedParentsOnly) {
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
        this.isFiltered = isFiltered;
        this.skipStandaloneDatacenters = skipStandaloneDatacenters;
        this.collectedParentsOnly = collectedParentsOnly;
    }

    /**
     * The node of the item, made and attached on first request. A skipped standalone datacenter
     * gives the node its children would hang under.
     */
    public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
        // The root item maps to the given root node itself, which is never indexed or attached
        // again.
        if (isRoot(object)) {
            return root;
        }
        if (isSkipped(object)) {
            // A skipped datacenter is never indexed, so each call walks to its parent again, and
            // that walk may create the parent's node.
            return isFiltered ? root : getParentNode(object);
        }

        Map<Long, InventoryNode> nodes = index.computeIfAbsent(CommonUtils.resolveClass(object), c -> new HashMap<>());
        InventoryNode node = nodes.get(object.getId());
        if (node != null) {
            return node;
        }

        try {
            node = inventoryNodeService.create(object);
        } catch (Exception e) {
            // Any exception from node creation leaves here as InventoryNodeFactoryException, and
            // one that already is of that type is rethrown unchanged.
            throw e instanceof InventoryNodeFactoryException ? (InventoryNodeFactoryException) e : new InventoryNodeFactoryException(e);
        }
        nodes.put(object.getId(), node);

        // In a filtered view the parent is never looked up, so no ancestor nodes are created.
        InventoryNode parentNode = isFiltered ? root : getParentNode(object);
        addChild(parentNode, node);
        return node;
    }

    /**
     * Sorts the nodes, and the children of each below them, in place. The VMs under a container
     * keep their order.
     */
    public static void sortContainerNodes(List<InventoryNode> nodes) {
        // A null or empty child list ends the recursion.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // Only the first element is checked: a list that starts with a VM node keeps its order,
        // but the children of its entries are still visited.
        if (!(nodes.get(0) instanceof VirtualMachineNodeDto)) {
            nodes.sort(Comparable::compareTo);
        }
        for (InventoryNode node : nodes) {
            sortContainerNodes(node.getChildren());
        }
    }

    private InventoryNode getParentNode(Identifiable object) throws InventoryNodeFactoryException {
        // An item that is not Hierarchical has no parent and goes straight to the root.
        Object parent = object instanceof Hierarchical ? ((Hierarchical) object).getParent() : null;
        // The walk climbs past skipped datacenters and, with collectedParentsOnly, past ancestors
        // without a node. For example, a VM whose folder was not collected but whose datacenter
        // was hangs under the datacenter's node.
        while (parent instanceof Identifiable) {
            Identifiable identifiable = (Identifiable) parent;
            if (isRoot(identifiable)) {
                return root;
            }
            if (!isSkipped(identifiable)) {
                if (!collectedParentsOnly) {
                    // The first ancestor that is not skipped is created on demand, which recurses
                    // up that ancestor's own chain.
                    return getOrCreateNode(identifiable);
                }
                Map<Long, InventoryNode> nodes = index.get(CommonUtils.resolveClass(identifiable));
                InventoryNode node = nodes != null ? nodes.get(identifiable.getId()) : null;
                if (node != null) {
                    return node;
                }
            }
            parent = parent instanceof Hierarchical ? ((Hierarchical) parent).getParent() : null;
        }
        return root;
    }

    private boolean isSkipped(Identifiable object) {
        // A datacenter counts as standalone when it has no vCenter; it is skipped only in that
        // case and only when the option is on.
        return skipStandaloneDatacenters && object instanceof Datacenter && ((Datacenter) object).getVirtualCenter() == null;
    }

    private boolean isRoot(Identifiable object) {
        // Matches on both id and type name, because items of different types may share an id; an
        // item without an id is never the root.
        return object.getId() != null && object.getId().equals(root.getIdentifier())
                && InventoryTypeService.getTypeInfoFromInstance(object).getTypeName().equals(root.getType());
    }

    /**
     * Children are appended in the order they are created; sorting is left to sortContainerNodes.
     */
    private static void addChild(InventoryNode parentNode, InventoryNode node) {
        // The shared immutable empty list is replaced before a child is added.
        if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
            parentNode.setChildren(new ArrayList<>(5));
        }
        parentNode.addChild(node);
    }
}
