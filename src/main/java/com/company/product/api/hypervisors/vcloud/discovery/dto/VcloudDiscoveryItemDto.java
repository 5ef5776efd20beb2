package com.company.product.api.hypervisors.vcloud.discovery.dto;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.STATE;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VcloudDiscoveryItemDto {

    private String name;

    private String host;

    private String username;

    private String password;

    private int port;

    private String vid;

    private List<VirtualCenterDiscoveryItemDto> virtualCenterDtos;

    private int orgCount;

    private int vdcCount;

    private int vappCount;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private String targetVid;

    private int vmCount;

    private STATE state;

    private DISCOVERY_ITEM_STATUS status;

    private DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    private Boolean preventModification;

    private boolean locked;

    private Boolean confirmToProceed;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private Integer progress;
}
