/*
 * Chained setters; discoverItemVid names the master item, and the two refresh flags and the alert
 * carry its state over.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.services.core.state.Alert;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Passes the state of a master discovery item on to its copies in the tenants.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChangeStateForLocalDIsRequest {

    private String discoverItemVid;
    private boolean refresh;
    private boolean refreshFailed;
    private Alert alert;
}
