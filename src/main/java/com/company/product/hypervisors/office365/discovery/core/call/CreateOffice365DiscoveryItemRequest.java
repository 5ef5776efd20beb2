/*
 * Mutable Lombok bean, with getters, chaining setters and a no-arg constructor, that gathers the
 * input for a new Microsoft 365 discovery item.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a new Microsoft 365 discovery item is created with.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class CreateOffice365DiscoveryItemRequest {

    private String name;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    /**
     * Nothing here ties the auth type to the credential fields it needs; the client secret, the
     * certificate vid and the user credentials are all independent setters.
     */
    private ApiConstants.OFFICE365_AUTH_TYPE authType;
    private String clientCertificateVid;
    private String username;
    private String password;
    /**
     * Left null unless set; no default list of services is supplied.
     */
    private List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices;
    /**
     * The boolean flags default to false when not set.
     */
    private boolean permissionsAutoGranted;
    private boolean enabledMfa;
    private boolean enabledTeamsExportApi;
}
