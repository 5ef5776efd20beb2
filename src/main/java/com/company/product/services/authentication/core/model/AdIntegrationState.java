/*
 * Holds one tenant's directory settings. Every setter returns the object itself, so calls can be
 * chained, for example new AdIntegrationState().setTid(t).setEnabled(true).
 */
package com.company.product.services.authentication.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The directory integration settings of one tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AdIntegrationState {
    private String tid;
    private boolean enabled;
    private String domainName;
    private String preferredDc;
    private String groupsMappedToAdmin;
    private String groupsMappedToGuest;
}
