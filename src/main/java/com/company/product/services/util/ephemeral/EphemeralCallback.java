/*
 * Lets the owner of stored ephemeral data keep it past its expiry or react once it is gone; only
 * onAfterRemove must be implemented.
 */
package com.company.product.services.util.ephemeral;

/**
 * Told when stored data expires.
 */
@FunctionalInterface
public interface EphemeralCallback {

    /**
     * Called after expired data was removed.
     */
    void onAfterRemove(Object object);

    /**
     * Asked when the data expires: true keeps it for another timeout.
     */
    default boolean shouldProlong(Object object) {
        return false;
    }
}
