/*
 * Subtype of StorageServiceException for a storage missing from the inventory; its message can
 * carry the storage id.
 */
package com.company.product.services.storagesnapshot.exception;

/**
 * The storage is not in the inventory.
 */
public class StorageNotFoundException extends StorageServiceException {

    public StorageNotFoundException() {
        super();
    }

    public StorageNotFoundException(String message) {
        super(message);
    }
}
