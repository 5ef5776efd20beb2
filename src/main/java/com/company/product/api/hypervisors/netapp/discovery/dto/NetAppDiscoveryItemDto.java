package com.company.product.api.hypervisors.netapp.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NetAppDiscoveryItemDto {

    private String host;

    private String username;

    private Integer port;

    private ApiConstants.PROTOCOL_TYPE protocolType;

    private Integer volumeCount;

    private Integer snapshotCount;

    private String model;

    private String systemVersion;

    private ApiConstants.STATE state;

    private ApiConstants.DISCOVERY_ITEM_STATUS status;

    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    private boolean preventModification;

    private boolean locked;

    private boolean confirmToProceed;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private Integer progress;

    private String targetVid;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private String vid;

    private String name;
}
