/*
 * Callback registered with EventGenerator.on for one event class. Because it is a functional
 * interface, it can be given as a lambda taking the source, the event and the stored record.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.model.Event;

/**
 * Receives raised events of a class. databaseEvent is the stored record, null for a transient
 * event.
 */
@FunctionalInterface
public interface GenericEventListener<T> {

    void onEvent(Enum source, T event, Event databaseEvent);
}
