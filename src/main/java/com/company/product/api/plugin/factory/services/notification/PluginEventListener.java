/*
 * Creation and delivery are separate steps: create builds a holder from an id, an optional
 * exception and hints, and post or dismiss then acts on that holder.
 */
package com.company.product.api.plugin.factory.services.notification;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

/**
 * Turns a plugin's notification into an event of the program, and posts or dismisses it.
 */
public interface PluginEventListener {

    PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints);

    PluginEventHolder create(NotificationService.ID id, Hint... hints);

    void post(PluginEventHolder holder);

    void dismiss(PluginEventHolder holder);
}
