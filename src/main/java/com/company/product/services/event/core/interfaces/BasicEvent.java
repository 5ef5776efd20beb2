/*
 * Base interface of every event that can be raised. Its defaults turn a nullable reason, throwable
 * or item into text for the event's message, and give each event class a numeric code.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.model.Identifiable;

/**
 * Any object that can be raised as an event. What it carries is told by the other *Aware
 * interfaces it implements.
 */
public interface BasicEvent {

    default String getReason(String reason) {
        return reason == null ? "" : reason;
    }

    default String getReason(Throwable e) {
        return e == null ? "" : e.getMessage();
    }

    default String toItemLink(Identifiable item) {
        return item == null ? "" : item.getName();
    }

    /**
     * Identifies the kind of failure in the logs; by default derived from the class name.
     */
    default Long getErrorCode() {
        // String.hashCode of the fully qualified class name, widened to long. The value lies in
        // int range, may be negative, and is the same for every instance of one class.
        return (long) getClass().getName().hashCode();
    }
}
