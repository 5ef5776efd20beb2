/*
 * Gives an item's capacity and allocated size as boxed Long kilobyte counts, so either may be
 * null.
 */
package com.company.product.services.hypervisor.interfaces;

/**
 * An item with a size: its capacity and the part of it in use, in kilobytes.
 */
public interface HasSize {

    Long getCapacityKb();

    Long getAllocatedKb();
}
