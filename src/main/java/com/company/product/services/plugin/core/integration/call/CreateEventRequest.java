/*
 * Mutable request whose chained setters return the same instance, so a caller can build and pass
 * it in one expression. The alerter is left out of toString, so logging the request does not print
 * it.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.logging.Alerter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Carries what integration.createEvent needs to build the event that a plugin raised.
 */
@Getter
@NoArgsConstructor
@Setter
@Accessors(chain = true)
@ToString
public class CreateEventRequest {

    private NotificationService.ID id;
    /**
     * May be null, since no field here has a default; the same holds for the id, exception,
     * parameters, listener and account.
     */
    private Hint[] hints;
    private Exception exception;
    private EventParameters eventParameters;
    private PluginEventListener pluginEventListener;
    private AccountInfo accountInfo;
    @ToString.Exclude
    private Alerter alerter;
}
