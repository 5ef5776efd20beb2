/*
 * Request carrying a report's vid, hypervisor type, counter and date range. Lombok generates
 * getters, a toString, and setters that return this so calls can be chained.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks for the days of a period that hold collected data of a monitoring report.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectValidDatesRequest {

    /**
     * The counters data is collected for. Their order is the one the collected data is stored
     * with.
     */
    public enum COUNTER_TYPE {
        CPU_USAGE_AVERAGE,
        CPU_USAGEMHZ_AVERAGE,
        MEMORY_USAGE_AVERAGE,
        MEMORY_CONSUMED_AVERAGE,
        DISK_USAGE_AVERAGE
    }

    private String vid;

    private CommonConstants.HvType hvType;

    private COUNTER_TYPE counterType;

    /**
     * Start of the searched period, as a Joda DateTime that carries its own time zone.
     */
    private DateTime fromDate;

    private DateTime toDate;
}
