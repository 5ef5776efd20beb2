/*
 * Flat report row built with Lombok: @Data generates the accessors and value equality, and chained
 * setters allow one-expression construction.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One logged job step as a report row. Times are epoch milliseconds in UTC; values that are
 * missing read "N/A".
 */
@Data
@Accessors(chain = true)
public class JobExecutionStepLogDto {

    private Long id;
    private String name;
    private Long tenantId;
    private String tenantName;
    private String jobName;
    private String type;
    private String serverHost;
    /**
     * Sizes, transfer, duration, schedule and retention are held as display text rather than
     * numbers, so they cannot be compared or summed without parsing.
     */
    private String savepointSize;
    private String dataTransferred;
    private String duration;
    private String schedule;
    private String repository;
    /**
     * Only the timestamps and ids are numeric, and they are boxed, so any of them may be null.
     */
    private Long startDate;
    private Long endDate;
    private Long created;
    private Long expiryDate;
    private String retention;
    private String lastState;
    private String currentState;
    private String detail;
}
