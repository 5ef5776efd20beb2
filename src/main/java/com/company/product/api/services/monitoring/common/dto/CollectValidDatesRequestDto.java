/*
 * The request that collectValidDates and collectDatePickerValidDates take; it holds the vid,
 * hvType and counter name of FirstTimeDataRequestDto plus a Joda DateTime range.
 */
package com.company.product.api.services.monitoring.common.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks for the dates with collected data of one counter of an object, between two dates.
 */
@Data
@Accessors(chain = true)
public class CollectValidDatesRequestDto {

    private String vid;

    private ApiConstants.HvType hvType;

    /**
     * Name of the counter type.
     */
    private String counterType;

    private DateTime fromDate;

    private DateTime toDate;
}
