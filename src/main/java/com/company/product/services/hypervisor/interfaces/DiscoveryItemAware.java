/*
 * Lets an inventory item return the discovery item, of the type parameter's kind, that found it.
 */
package com.company.product.services.hypervisor.interfaces;

/**
 * An inventory item found through a discovery item (a hypervisor manager, a host or a cloud
 * account that the user added).
 */
public interface DiscoveryItemAware<T extends DiscoveryItem> {

    T getDiscoveryItem();
}
