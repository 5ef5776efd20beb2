package com.company.product.api.hypervisors.vmware.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VmwareDiscoveryItemDto {

    private String host;

    private String username;

    private Integer port;

    private String proxyTransporter;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private String targetVid;

    private int hostCount;

    private int vmCount;

    private int vmTemplateCount;

    private String proxyTransporterVid;

    private String vid;

    private String masterVid;

    private String name;

    private ApiConstants.STATE state;

    private ApiConstants.DISCOVERY_ITEM_STATUS status;

    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    private boolean preventModification;

    private boolean locked;

    private Boolean confirmToProceed;

    private Boolean confirmed;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private Integer progress;
}
