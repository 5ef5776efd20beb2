/*
 * Declares what every inventory node offers: an identifier, a type and a child list that can be
 * replaced, appended to or emptied; the mutators return the node for chaining.
 */
package com.company.product.api.services.inventory.model;

import java.util.List;

/**
 * A node of an inventory tree. Nodes sort by their natural order, which the implementation
 * defines.
 */
public interface InventoryNode extends Comparable<InventoryNode> {

    /**
     * Boxed Long, so a node may have no identifier.
     */
    Long getIdentifier();

    /**
     * The type name of the item that the node stands for.
     */
    String getType();

    List<InventoryNode> getChildren();

    InventoryNode setChildren(List<InventoryNode> children);

    /**
     * Appends a child, creating the child list when the node has none.
     */
    InventoryNode addChild(InventoryNode child);

    /**
     * Marks the node as a leaf: its children become the shared empty list.
     */
    InventoryNode setNoChildren();
}
