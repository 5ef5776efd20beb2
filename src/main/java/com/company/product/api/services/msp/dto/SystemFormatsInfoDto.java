/*
 * Carries an instance's clock, decimal, date and first-day-of-week formats as enums, plus its
 * default time zone.
 */
package com.company.product.api.services.msp.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Date, time and number formats of an instance, with its default time zone.
 */
@Data
@Accessors(chain = true)
public class SystemFormatsInfoDto {

    private ApiConstants.CLOCK_FORMAT clockFormat;

    private ApiConstants.DECIMAL_SYMBOL decimalSymbol;

    private ApiConstants.LONG_DATE_FORMAT longDateFormat;

    private ApiConstants.SHORT_DATE_FORMAT shortDateFormat;

    private ApiConstants.FIRST_DAY_OF_WEEK firstDayOfWeek;

    /**
     * A plain string rather than an enum, so any zone identifier text can be carried.
     */
    private String defaultTimezone;
}
