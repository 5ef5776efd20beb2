/*
 * Contract for building, posting and dismissing the program events that plugins raise, with one
 * implementation per hypervisor type; a caller first creates an event from a CreateEventRequest
 * and then hands the resulting holder to post or dismiss.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;

/**
 * Turns the events that a plugin raises into the program's events, per hypervisor type: builds
 * them from the plugin's id and hints, and posts or dismisses them.
 */
public interface PluginEventIntegration {

    /**
     * The event for the request's id and hints, or null when none applies.
     */
    PluginEventHolder createEvent(CreateEventRequest request);

    void post(PostEventRequest request);

    void dismiss(DismissEventRequest request);
}
