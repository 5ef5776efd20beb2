/*
 * Carries one discovery item's fields as a plain bean: Lombok's @Data gives accessors, equals,
 * hashCode and toString, and the chained setters return the object. InventoryDiscoveryItemDto
 * repeats these fields, so a change here may need the same change there.
 */
package com.company.product.api.services.hypervisor.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The fields that every discovery item shows: identity, state, configuration flags, statistics
 * and the alert it carries.
 */
@Data
@Accessors(chain = true)
public class DiscoveryItemDto {

    private String vid;
    private String masterVid;
    private String name;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    /**
     * The flags are Boolean wrappers, so each may be null when unset, unlike a primitive that
     * would default to false.
     */
    private Boolean preventModification;
    private Boolean locked;
    private Boolean confirmToProceed;
    private Boolean confirmed;
    private ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON confirmReason;
    private Boolean wasDiscoveredOnce;
    private Boolean wasEdited;
    private Integer progress;
    private String targetVid;
    private Integer hostCount;
    private Integer vmCount;
    private Integer vmTemplateCount;
    private String subType;
    /**
     * The alert fields are all wrappers or strings, so an item with no alert can leave them null.
     */
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
