/*
 * Checked exception built around either a cause or a plain message, never both at once.
 */
package com.company.product.hypervisors.netapp.discovery.core.exception;

public class NetAppServiceException extends Exception {
    
    public NetAppServiceException(Throwable cause) {
        super(cause);
    }
    
    public NetAppServiceException(String message) {
        super(message);
    }
    
    
}
