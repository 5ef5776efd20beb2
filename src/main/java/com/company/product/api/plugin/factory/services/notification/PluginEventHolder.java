/*
 * Exposes an event's id, its original id, severity and instance, stores a persisted instance set
 * back through the setter, and posts itself.
 */
package com.company.product.api.plugin.factory.services.notification;

/**
 * An event created by a PluginEventListener, with the program's event it stands for.
 */
public interface PluginEventHolder {

    NotificationService.ID getId();

    NotificationService.ID getOriginalId();

    NotificationService.SEVERITY getSeverity();

    Object getInstance();

    Object getPersistedInstance();

    void setPersistedInstance(Object persistedInstance);

    void post();
}
