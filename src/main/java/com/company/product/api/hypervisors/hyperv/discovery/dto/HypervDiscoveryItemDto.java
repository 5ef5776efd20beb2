package com.company.product.api.hypervisors.hyperv.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HypervDiscoveryItemDto {

    private ApiConstants.HYPERV_DI_TYPE type;

    private String host;

    private String username;

    private Integer port;

    private Boolean skipHttpsListenerConfig;

    private String proxyTransporterVid;

    private String proxyTransporter;

    private int vmCount;

    private int hostCount;

    private String subType;

    private String targetVid;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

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
