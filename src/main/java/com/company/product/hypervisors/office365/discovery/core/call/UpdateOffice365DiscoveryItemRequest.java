/*
 * Carries a discovery item together with edited values for it: name, tenant, application and
 * certificate ids, sign-in account, authentication type, services and three flags, all set through
 * chained Lombok setters.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The edited values of a Microsoft 365 discovery item. A null client secret or password keeps the
 * stored one.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class UpdateOffice365DiscoveryItemRequest {

    /**
     * The item being edited; the other fields hold its replacement values.
     */
    private Office365DiscoveryItem discoveryItem;
    private String name;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private Office365DiscoveryItem.AUTH_TYPE authType;
    private String clientCertificateVid;
    private String username;
    private String password;
    private List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices;
    /**
     * These three flags are primitives, so an unset one reads as false rather than null.
     */
    private boolean permissionsAutoGranted;
    private boolean enabledMfa;
    private boolean enabledTeamsExportApi;
}
