/*
 * Carries a request to export one report, named by vid, with the export type, client time offset
 * and hypervisor type. The numbered fields come in matching triples, so range n uses filterN,
 * fromDateN and toDateN together, and any triple may be left null.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks for the output file of a report, with up to three date ranges for its charts.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportPdfRequestDto {

    private String vid;

    /**
     * PDF when not given.
     */
    private ApiConstants.EXPORT_TYPE exportType;

    /**
     * Offset of the client's time zone to UTC, in milliseconds.
     */
    private Integer clientTimeOffsetToUtc;

    private ApiConstants.HvType hvType;

    /**
     * Names of the date filters.
     */
    private String filter1;

    /**
     * Start of the first range; toDate1 closes it.
     */
    private DateTime fromDate1;

    private DateTime toDate1;

    /**
     * Second range, built the same way as the first from filter2, fromDate2 and toDate2.
     */
    private String filter2;

    private DateTime fromDate2;

    private DateTime toDate2;

    private String filter3;

    private DateTime fromDate3;

    private DateTime toDate3;
}
