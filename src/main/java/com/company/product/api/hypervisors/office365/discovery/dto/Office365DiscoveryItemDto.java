/*
 * Office 365 discovery item: DiscoveryItemDto plus counts of mailboxes, OneDrives, teams and
 * sites, total size in bytes, tenant and client details, auth type, user settings and the chosen
 * discovery services. Equality covers both inherited and own fields.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class Office365DiscoveryItemDto extends DiscoveryItemDto {

    /**
     * The counts and sizeByte are primitives, so an item that was never filled in reports 0 rather
     * than null.
     */
    private int mailboxCount;

    private int oneDriveCount;

    private int teamCount;

    private int siteCount;

    private long sizeByte;

    private String tenantId;

    private String clientId;

    private String clientSecret;

    private ApiConstants.OFFICE365_AUTH_TYPE authType;

    private String clientCertificateVid;

    private String username;

    private boolean enabledMfa;

    private boolean enabledTeamsExportApi;

    private String password;

    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
}
