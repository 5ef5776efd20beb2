package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class S3CompatibleDiscoveryItemDto {

    private String accessKey;

    private List<String> regions;

    private int bucketCount;

    private String endpoint;

    private String pinnedKey;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private int hostCount;

    private String targetVid;

    private String vid;

    private String name;

    private ApiConstants.STATE state;

    private ApiConstants.DISCOVERY_ITEM_STATUS status;

    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    private boolean preventModification;

    private boolean locked;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private Integer progress;
}
