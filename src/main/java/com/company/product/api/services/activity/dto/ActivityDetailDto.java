/*
 * @Data makes every field mutable and part of equals and hashCode; chained setters return this, so
 * a detail can be filled in one expression.
 */
package com.company.product.api.services.activity.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The common information of one activity: what ran, from where to where, who started it and
 * how far it got.
 */
@Data
@Accessors(chain = true)
public class ActivityDetailDto {

    private Long id;
    private String name;
    private ApiConstants.ACTIVITY_TYPE type;
    private ApiConstants.ACTIVITY_STATUS status;
    private String statusDesc;
    private ApiConstants.ACTIVITY_INITIATOR initiator;
    private String initiatorName;
    private DateTime created;
    private DateTime lastRunDateTime;
    private String content;
    private String source;
    private Long sourceId;
    private String target;
    /**
     * Kept as a String, whereas sourceId is a Long.
     */
    private String targetId;
    private String specificType;
    private String specificUuid;
    /**
     * Boxed, so it can be null as well as a number.
     */
    private Integer progress;
}
