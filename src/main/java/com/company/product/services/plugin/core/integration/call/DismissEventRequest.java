/*
 * Parameter object for dismissing a plugin event: the holder that createEvent produced, plus the
 * account and alerter to use, set through chained setters.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.logging.Alerter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Carries what integration.dismiss needs to dismiss the event of a holder.
 */
@Getter
@NoArgsConstructor
@Setter
@Accessors(chain = true)
@ToString
public class DismissEventRequest {

    private PluginEventHolder holder;
    private AccountInfo accountInfo;
    /**
     * Kept out of toString, so logging the request omits the alerter.
     */
    @ToString.Exclude
    private Alerter alerter;
}
