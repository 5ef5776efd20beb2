/*
 * The no-argument constructor leaves both flags false. The all-arguments constructor takes the
 * item, removeTransporter and uninstallTransporter in that order.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a discovery item, and with it the transporters that were deployed for it when asked.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class RemoveDiscoveryItemRequest extends AsyncSupportedRequest {

    private DiscoveryItem discoveryItem;
    private boolean removeTransporter;
    private boolean uninstallTransporter;
}
