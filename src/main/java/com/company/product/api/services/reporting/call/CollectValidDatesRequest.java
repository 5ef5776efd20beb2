/*
 * A Lombok data holder with chained setters. Every field is an object type, so any of them can be
 * left null.
 */
package com.company.product.api.services.reporting.call;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks for the dates with job runs of the given states and job types, between two dates.
 */
@Data
@Accessors(chain = true)
public class CollectValidDatesRequest {

    private String vid;

    /**
     * start and finish are Joda DateTime values, so each carries its own zone apart from
     * clientTimeOffsetToUtc.
     */
    private DateTime start;

    private DateTime finish;

    /**
     * Offset of the client's time zone to UTC, in milliseconds; the server's when not given.
     */
    private Integer clientTimeOffsetToUtc;

    private List<ApiConstants.JOB_EXECUTION_STATE> executionStates;

    private List<ApiConstants.JOB_TYPE> supportJobs;
}
