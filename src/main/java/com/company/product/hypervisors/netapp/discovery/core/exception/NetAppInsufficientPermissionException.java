/*
 * Checked exception without a message, cause or fields; only its type signals the condition.
 */
package com.company.product.hypervisors.netapp.discovery.core.exception;

public class NetAppInsufficientPermissionException extends Exception{
    
    public NetAppInsufficientPermissionException() {
    }
}
