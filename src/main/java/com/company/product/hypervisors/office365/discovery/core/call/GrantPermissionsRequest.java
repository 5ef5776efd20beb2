/*
 * A Lombok @Data bean with chaining setters, so equality and hashing cover every field, the access
 * token included.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Grants the Azure application of a tenant the permissions that the selected Microsoft 365
 * services need, signed in with the administrator's access token (device code sign-in). With no
 * client id, a new application is registered.
 */
@Data
@Accessors(chain = true)
public class GrantPermissionsRequest {

    /**
     * A separate enum from ApiConstants.OFFICE365_AUTH_TYPE, which the create request uses;
     * nothing here converts between them.
     */
    public enum OFFICE365_AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE
    }

    /**
     * Its own service list, distinct from Office365DiscoveryItem.DISCOVERY_SERVICE in the create
     * request.
     */
    public enum OFFICE365_DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM
    }

    private String accessToken;
    private String clientId;
    private OFFICE365_AUTH_TYPE authType;
    private String clientSecret;
    private String clientCertificateVid;
    private String tenantId;
    private String name;
    private String vid;
    private List<OFFICE365_DISCOVERY_SERVICE> discoveryServices;
}
