package com.company.product.api.hypervisors.physical.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PhysicalDiscoveryItemDto {

    private int hostCount;

    private String host;

    private String username;

    private Integer sshPort;

    private ApiConstants.PHYSICAL_DI_TYPE type;

    private long sizeKb;

    private String password;

    private Boolean useExistingAgent;

    private String credentialVid;

    private String proxyTransporterVid;

    private String proxyTransporter;

    private String subType;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private String targetVid;

    private String vid;

    private String masterVid;

    private String name;

    private ApiConstants.STATE state;

    private ApiConstants.DISCOVERY_ITEM_STATUS status;

    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    private boolean preventModification;

    private boolean locked;

    private Boolean confirmToProceed;

    private ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON confirmReason;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private Integer progress;
}
