/*
 * As a functional interface, it can be given as a lambda or a method reference that accepts the
 * event.
 */
package com.company.product.services.autoupdate.core.integration;

import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Receives the event that tells of a scheduled activity skipped by the product update.
 */
@FunctionalInterface
public interface HandleScheduleConflictCallback {

    void handle(BasicEvent event);
}
