/*
 * Sets the defaults shared by every discovery item: unless overridden, an item has no proxy
 * transporter and refuses to take one. sharesSameDiscoveryItem climbs a hierarchy to the first
 * node that is a discovery item or knows one, and isSame then compares stored identity.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;

/**
 * What the user adds to the inventory: a hypervisor manager, a host, a cloud or storage account.
 * The items found through it are {@link DiscoveryItemAware}.
 */
public interface DiscoveryItem extends Identifiable, Hierarchical, Stateful {

    DiscoveryItemStateInfo getStateInfo();

    /**
     * Whether the user may not edit or remove the item.
     */
    boolean getPreventModification();

    /**
     * Whether the item is reached through a proxy transporter.
     */
    default boolean hasProxyTransporter() {
        return false;
    }

    /**
     * The vid of the proxy transporter that the item is reached through, or null.
     */
    default String getProxyTransporterVid() {
        return null;
    }

    /**
     * Reaches the item's hosts through this proxy transporter from now on; null reaches them
     * directly. Items of platforms without proxy transporters don't take one.
     */
    default DiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        throw new FeatureNotSupportedException("no proxy transporter for " + getClass().getSimpleName()); //no_translate
    }

    /**
     * Whether the item, or one of its parents, was found through this discovery item.
     */
    default boolean sharesSameDiscoveryItem(Hierarchical item) {
        Hierarchical current = item;
        while (current != null) {
            // The climb stops at the first node that is, or knows, a discovery item. Parents above
            // it are never checked, even when the answer there is false.
            if (current instanceof DiscoveryItem) {
                return isSame((DiscoveryItem) current);
            }
            if (current instanceof DiscoveryItemAware) {
                DiscoveryItem discoveryItem = ((DiscoveryItemAware<?>) current).getDiscoveryItem();
                // A node whose discovery item is null gives false without climbing any further.
                return discoveryItem != null && isSame(discoveryItem);
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * The same stored discovery item: the same id and class, a lazy proxy counting as its class.
     */
    default boolean isSame(DiscoveryItem other) {
        if (other == this) {
            return true;
        }
        // Two distinct items with null ids are never the same. For example, items with id 7 whose
        // classes are subclass and superclass count as the same; the same id on two unrelated
        // classes does not.
        return other != null && getId() != null && getId().equals(other.getId())
                && (getClass().isAssignableFrom(other.getClass()) || other.getClass().isAssignableFrom(getClass()));
    }
}
