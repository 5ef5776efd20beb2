/*
 * Lets an event override the value stored in Event.name.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event that chooses its stored name itself instead of taking its annotation id.
 */
public interface NameAware {

    String getName();
}
