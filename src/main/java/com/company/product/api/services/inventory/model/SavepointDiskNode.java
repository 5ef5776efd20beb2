/*
 * Adds a disk's identifier, boot and root flags, controller, storage location, a processable flag
 * and its capacity and allocated size to the common node fields.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a disk of a savepoint; sizes are in KB.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SavepointDiskNode extends InventoryNodeImpl {

    private String diskIdentifier;
    /**
     * isRoot, isBoot and the two sizes are wrappers and may be null.
     */
    private Boolean isRoot;
    private String controllerType;
    private Boolean isBoot;
    private String storageVid;
    private String storagePath;
    private boolean canBeProcessed;
    private Long capacity;
    private Long allocated;
}
