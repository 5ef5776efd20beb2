/*
 * A mutable bundle passed to the integration's post call, grouping the holder with its source,
 * alerter, account, job info and event parameters. Chained setters allow building in one
 * expression, and Lombok's equals and hashCode compare all six fields.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.util.logging.Alerter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@NoArgsConstructor
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class PostEventRequest {

    private PluginEventHolder holder;
    private EventConstants.SOURCE source;
    private Alerter alerter;
    private AccountInfo accountInfo;
    /**
     * Job info that the listener captured at construction, not taken from the holder.
     */
    private EventJobInfo jobInfo;
    private EventParameters eventParameters;


}
