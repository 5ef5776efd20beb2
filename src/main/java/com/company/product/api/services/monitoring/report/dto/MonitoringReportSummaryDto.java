package com.company.product.api.services.monitoring.report.dto;

/**
 * Summary of a report; each report type has its own kind of summary.
 */
public class MonitoringReportSummaryDto {
}
