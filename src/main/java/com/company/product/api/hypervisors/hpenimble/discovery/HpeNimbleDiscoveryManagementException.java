/*
 * With no message constructor, Exception(Throwable) builds the message from the cause's toString.
 */
package com.company.product.api.hypervisors.hpenimble.discovery;

/**
 * Checked exception that the HpeNimbleDiscoveryManagement calls throw; a failure's cause is kept.
 */
public class HpeNimbleDiscoveryManagementException extends Exception {

    public HpeNimbleDiscoveryManagementException(Throwable cause) {
        super(cause);
    }
}
