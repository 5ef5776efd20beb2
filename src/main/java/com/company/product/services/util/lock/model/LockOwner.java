/*
 * Immutable owner of a lock, made by one of two factories: from a bare name, or from an
 * Identifiable whose name, vid and id are read once, when the owner is made.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Who holds a lock: a named activity, or an item (a job, ...) given by its vid.
 */
public final class LockOwner {

    private final String name;
    private final String ownerVid;
    private final Long id;

    private LockOwner(String name, String ownerVid, Long id) {
        this.name = name;
        this.ownerVid = ownerVid;
        this.id = id;
    }

    public static LockOwner create(String name) {
        return new LockOwner(name, null, null);
    }

    /**
     * The owner must not be null; its vid comes from InventoryTypeService.toVid.
     */
    public static LockOwner create(Identifiable owner) {
        return new LockOwner(owner.getName(), InventoryTypeService.toVid(owner), owner.getId());
    }

    public String getName() {
        return name;
    }

    /**
     * The id of the owning item, null for a named activity.
     */
    public Long getId() {
        return id;
    }

    public String getOwnerVid() {
        return ownerVid;
    }

    @Override
    public String toString() {
        // Gives "name (vid)" for an item and the bare name for an activity, or "null" when the
        // name is null.
        return ownerVid == null ? String.valueOf(name) : name + " (" + ownerVid + ")";
    }
}
