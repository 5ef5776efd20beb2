/*
 * Carries one event through its lifecycle: the built event, its id and severity, and, once stored,
 * the persisted Event. post and dismiss delegate to the listener given at construction and do
 * nothing when that listener is null.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;

public class PluginEventHolderImpl implements PluginEventHolder {

    /**
     * Stays null with the four-argument constructor; only the five-argument one sets it alongside
     * id.
     */
    private final NotificationService.ID originalId;
    private final NotificationService.ID id;
    private final NotificationService.SEVERITY severity;

    private final AbstractEvent event;
    /**
     * Not final: it is filled in later through setPersistedInstance and stays null until then.
     */
    private Event persistedEvent;

    private PluginEventListener listener;

    public PluginEventHolderImpl(NotificationService.ID id, NotificationService.SEVERITY severity, AbstractEvent event, PluginEventListener listener) {
        this.id = id;
        this.originalId = null;
        this.severity = severity;
        this.event = event;
        this.listener = listener;
    }

    public PluginEventHolderImpl(NotificationService.ID originalId, NotificationService.ID id, NotificationService.SEVERITY severity, AbstractEvent event, PluginEventListener listener) {
        this.id = id;
        this.originalId = originalId;
        this.severity = severity;
        this.event = event;
        this.listener = listener;
    }

    @Override
    public NotificationService.ID getId() {
        return id;
    }

    @Override
    public NotificationService.ID getOriginalId() {
        return originalId;
    }

    @Override
    public NotificationService.SEVERITY getSeverity() {
        return severity;
    }

    @Override
    public Object getInstance() {
        return event;
    }

    @Override
    public Object getPersistedInstance() {
        return persistedEvent;
    }

    @Override
    public void setPersistedInstance(Object persistedEvent) {
        // The cast throws ClassCastException for anything other than an Event; null passes and
        // clears the value.
        this.persistedEvent = (Event)persistedEvent;
    }

    @Override
    public void post() {
        // A holder built without a listener can still be posted; the call simply has no effect.
        if(listener != null) {
            listener.post(this);
        }
    }

    /**
     * Mirrors post, handing this holder to the listener's dismiss.
     */
    public void dismiss() {
        if(listener != null) {
            listener.dismiss(this);
        }
    }
}
