/*
 * Checked exception that carries an already existing discovery item, read through the Lombok
 * getter. It has no message or cause.
 */
package com.company.product.hypervisors.netapp.discovery.core.exception;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;

import lombok.Getter;

@Getter
public class NetAppDuplicateException extends Exception {
    
    private final NetAppDiscoveryItem existingDi;
    
    public NetAppDuplicateException(NetAppDiscoveryItem existingDi) {
        this.existingDi = existingDi;    
    }
}
