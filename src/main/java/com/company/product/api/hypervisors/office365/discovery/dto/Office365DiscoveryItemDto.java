package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Office365DiscoveryItemDto {

    private String tenantId;

    private String clientId;

    private String clientSecret;

    private ApiConstants.OFFICE365_AUTH_TYPE authType;

    private String clientCertificateVid;

    private String username;

    private String password;

    private ApiConstants.OFFICE365_DISCOVERY_SERVICE discoveryServices;

    private int mailboxCount;

    private int oneDriveCount;

    private int siteCount;

    private int teamCount;

    private long sizeByte;

    private boolean enabledMfa;

    private boolean enabledTeamsExportApi;

    private String targetVid;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private String vid;

    private String name;

    private ApiConstants.STATE state;

    private ApiConstants.DISCOVERY_ITEM_STATUS status;

    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    private boolean preventModification;

    private boolean locked;

    private boolean confirmToProceed;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private Integer progress;
}
