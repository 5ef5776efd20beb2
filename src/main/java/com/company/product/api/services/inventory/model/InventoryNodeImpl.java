/*
 * Base class of the inventory nodes: holds the fields they share, derives the type from the vid
 * when none is set, builds the child list lazily and orders nodes by name. The explicit generic
 * setters here take the place of Lombok's for the common fields; Lombok still generates
 * setChildren and every getter except getType. Subclasses only add their own fields.
 */
package com.company.product.api.services.inventory.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The common fields of inventory nodes. The type is the one set, else the type part of the vid; a
 * node with neither, such as the root of a listed tree, has no type.
 */
@Getter
@Setter
@Accessors(chain = true)
@SuppressWarnings("unchecked")
public class InventoryNodeImpl implements InventoryNode {

    private Long identifier;
    private String vid;
    private String type;
    private String name;
    private String description;
    private String subType;
    private String hvType;
    private boolean accessible;
    private boolean disabled;
    private boolean replicable;
    private long flags;
    private List<InventoryNode> children;

    // The setters of the common fields return the node as the type the caller expects, so a chain
    // that ends with one of them can still be used as the subclass it was started on.
    public <T extends InventoryNodeImpl> T setIdentifier(Long identifier) {
        this.identifier = identifier;
        // Unchecked cast: Java infers T from where the result is used, so assigning it to the
        // wrong subclass compiles and then throws ClassCastException at run time.
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setVid(String vid) {
        this.vid = vid;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setType(String type) {
        this.type = type;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setName(String name) {
        this.name = name;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setDescription(String description) {
        this.description = description;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setSubType(String subType) {
        this.subType = subType;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setHvType(String hvType) {
        this.hvType = hvType;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setAccessible(boolean accessible) {
        this.accessible = accessible;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setDisabled(boolean disabled) {
        this.disabled = disabled;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setReplicable(boolean replicable) {
        this.replicable = replicable;
        return (T) this;
    }

    public <T extends InventoryNodeImpl> T setFlags(long flags) {
        this.flags = flags;
        return (T) this;
    }

    /**
     * The type set on the node, else the type part of its vid: the text before its first dash, so
     * "VMWARE_VM-42" gives "VMWARE_VM".
     */
    @Override
    public String getType() {
        // A set type always wins; with neither a type nor a vid the result is null.
        if (type != null || vid == null) {
            return type;
        }
        int separator = vid.indexOf('-');
        // Without a dash the whole vid is returned, so "HOST" gives "HOST"; a leading dash, as in
        // "-5", gives an empty type.
        return separator < 0 ? vid : vid.substring(0, separator);
    }

    @Override
    public InventoryNodeImpl addChild(InventoryNode child) {
        // Created lazily, so a node that never gets a child carries null, not an empty list.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
        return this;
    }

    @Override
    public InventoryNodeImpl setNoChildren() {
        // Shared immutable list: a later addChild on this node throws
        // UnsupportedOperationException until setChildren replaces the list.
        children = Collections.emptyList();
        return this;
    }

    /**
     * Orders nodes by name, ignoring case; a node without a name comes first.
     */
    @Override
    public int compareTo(InventoryNode other) {
        // A node that is not an InventoryNodeImpl counts as unnamed.
        String otherName = other instanceof InventoryNodeImpl ? ((InventoryNodeImpl) other).getName() : null;
        if (name == null || otherName == null) {
            // Null against "a" gives -1, "a" against null gives 1, and two nulls give 0, so
            // unnamed nodes sort first.
            return name == null ? (otherName == null ? 0 : -1) : 1;
        }
        // Case is ignored, so "alpha" and "Alpha" compare as 0 and a stable sort keeps them in
        // their input order.
        return name.compareToIgnoreCase(otherName);
    }
}
