/*
 * setTransient and makeTransient return a BasicEvent, so the marked event can be passed straight
 * to a raising method. Its tri-state getter lets the annotation default stand.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event whose instance may be made transient: dispatched but not stored.
 */
public interface TransientAware {

    BasicEvent setTransient(boolean transientValue);

    BasicEvent makeTransient();

    /**
     * Null means the value of the event's annotation applies.
     */
    Boolean getTransient();
}
