/*
 * Request to grant permissions for an Office 365 tenant, carrying the access token, client id,
 * auth type, client secret and certificate vid fields, tenant, name, vid and the discovery
 * services wanted.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GrantPermissionsRequestDto {

    private String accessToken;

    private String clientId;

    private ApiConstants.OFFICE365_AUTH_TYPE authType;

    private String clientSecret;

    private String clientCertificateVid;

    private String tenantId;

    private String name;

    private String vid;

    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
}
