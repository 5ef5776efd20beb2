/*
 * Returned by createOverviewReport. The all-arguments constructor takes file, htmlFile,
 * lastRunStatus and jobCount in declared order, so reordering the fields changes that constructor.
 */
package com.company.product.api.services.reporting.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The overview report file with its HTML preview, the status of the last run and the job count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateOverviewReportResponseDto {

    private File file;

    /**
     * Null when the report itself is HTML.
     */
    private File htmlFile;

    private String lastRunStatus;

    private int jobCount;
}
