/*
 * Holds the files one report generation produced, keyed by output type, for example a PDF and the
 * HTML it came from.
 */
package com.company.product.services.reporting.core.writer.dto;

import com.company.product.services.reporting.core.ReportingConstants;

import java.io.File;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class GeneratedReport {
    @Getter private final Map<ReportingConstants.OUTPUT_TYPE, File> targetFiles;
}
