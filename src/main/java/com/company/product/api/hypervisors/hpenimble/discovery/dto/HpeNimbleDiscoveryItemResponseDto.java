/*
 * Flat view of one discovery item: status, change status, progress, alert details, connection
 * settings, volume and snapshot counts, system version, model and device type. It does not extend
 * DiscoveryItemDto, so it declares all of these itself.
 */
package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HpeNimbleDiscoveryItemResponseDto {

    private String vid;

    private String targetVid;

    private ApiConstants.DISCOVERY_ITEM_STATUS status;

    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    /**
     * This is a boxed Integer, as are port, volumeCount and snapshotCount, so each may be null;
     * the primitive boolean flags read false until set.
     */
    private Integer progress;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private String alertDescription;

    private Long alertErrorCode;

    private String alertTitle;

    private String name;

    private ApiConstants.STATE state;

    private boolean preventModification;

    private Long id;

    private String host;

    private Integer port;

    private String username;

    private Integer volumeCount;

    private Integer snapshotCount;

    private String systemVersion;

    private String model;

    private ApiConstants.HPE_NIMBLE_DEVICE_TYPE deviceType;

    private boolean locked;
}
