package com.company.product.services.reporting.core.dto;

/**
 * The data that a report writer renders: rows for CSV, a template context for PDF and HTML.
 */
public interface SourceDataDto {
}
