/*
 * Describes one discovery item for listing, with identifiers, state and status values, flags,
 * counts and alert details. Lombok generates getters and setters, and the chained setters return
 * the instance so that a DAO row transformer can fill it in a single expression.
 */
package com.company.product.services.inventory.mining.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemMiningDto {
    /**
     * Filled from the first query column, which the PostgreSQL transformer turns from BigInteger
     * into long.
     */
    private long id;
    private String vid;
    private String masterVid;
    private String name;
    private String type;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    /**
     * The boxed Boolean and Integer fields stay null when a query leaves them unset, where
     * primitives would read false or 0.
     */
    private Boolean preventModification;

    private Boolean locked;
    private Boolean confirmToProceed;
    private Boolean wasDiscoveredOnce;
    private Boolean wasEdited;
    private Integer progress;

    private String targetVid;

    private Integer hostCount;
    private Integer vmCount;
    private String subType;
    private Integer vmTemplateCount;
    private String itemTypeDisplay;

    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
