package com.company.product.api.services.inventory.model;

import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The common fields of inventory nodes. A node without a vid, such as the root of a listed tree,
 * has no type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryNodeImpl implements InventoryNode {

    private Long identifier;
    private String vid;
    private String name;
    private String description;
    private String subType;
    private String hvType;
    private boolean accessible;
    private boolean disabled;
    private boolean replicable;
    private Long flags;
    private List<InventoryNode> children;

    /**
     * The type part of the node's vid.
     */
    @Override
    public String getType() {
        return vid == null ? null : InventoryTypeService.fromVid(vid).getOne();
    }

    @Override
    public InventoryNodeImpl addChild(InventoryNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
        return this;
    }

    @Override
    public InventoryNodeImpl setNoChildren() {
        children = Collections.emptyList();
        return this;
    }

    /**
     * Orders nodes by name, ignoring case; a node without a name comes first.
     */
    @Override
    public int compareTo(InventoryNode other) {
        String otherName = other instanceof InventoryNodeImpl ? ((InventoryNodeImpl) other).getName() : null;
        if (name == null || otherName == null) {
            return name == null ? (otherName == null ? 0 : -1) : 1;
        }
        return name.compareToIgnoreCase(otherName);
    }
}
