/*
 * Common contract of the report writers. supports selects the output types a writer handles. write
 * stores the data as files under a storage folder path and returns them as a GeneratedReport.
 * delete removes a stored report by folder path and name.
 */
package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

/**
 * Writes report data to files of the output types it supports.
 */
public interface ReportWriter {

    /**
     * The storage folder that reports are written to unless another is given.
     */
    String DEFAULT_TARGET_PATH = "report-data";

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    GeneratedReport write(String targetPath, String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data)
            throws ReportingServiceException;

    /**
     * Implementations need only the four-argument form; this overload fills in DEFAULT_TARGET_PATH
     * as the folder.
     */
    default GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data)
            throws ReportingServiceException {
        return write(DEFAULT_TARGET_PATH, fileName, outputType, data);
    }

    void delete(String targetPath, String fileName);
}
