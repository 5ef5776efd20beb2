/*
 * The argument of getFirstDateTimeCollectedData; the counter type is passed as a plain string
 * rather than an enum, so any name compiles.
 */
package com.company.product.api.services.monitoring.common.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for the time of the first collected data of one counter of an object.
 */
@Data
@Accessors(chain = true)
public class FirstTimeDataRequestDto {

    private String vid;

    private ApiConstants.HvType hvType;

    /**
     * Name of the counter type.
     */
    private String counterType;
}
