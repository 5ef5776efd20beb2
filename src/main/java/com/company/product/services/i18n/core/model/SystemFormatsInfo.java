/*
 * Mutable Lombok bean that groups the clock, short-date, long-date, first-day-of-week and
 * decimal-symbol settings with a default timezone string; its setters return this, so calls can be
 * chained.
 */
package com.company.product.services.i18n.core.model;

import com.company.product.constants.CommonConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SystemFormatsInfo {

    private CommonConstants.CLOCK_FORMAT clockFormat;
    private CommonConstants.SHORT_DATE_FORMAT shortDateFormat;
    private CommonConstants.LONG_DATE_FORMAT longDateFormat;
    private CommonConstants.FIRST_DAY_OF_WEEK firstDayOfWeek;
    private CommonConstants.DECIMAL_SYMBOL decimalSymbol;
    private String defaultTimezone;
}
