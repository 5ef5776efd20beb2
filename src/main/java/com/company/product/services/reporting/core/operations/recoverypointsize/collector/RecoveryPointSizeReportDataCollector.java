/*
 * Contract for the per-output-type collectors of the recovery point size report. supports tells
 * whether an implementation handles an output type. collectData gathers the source data for one
 * item, given by its id together with its resource type, for the client zone and the start and
 * finish dates.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Collects the data of the recovery point size report of an item, for the output types it
 * supports.
 */
public interface RecoveryPointSizeReportDataCollector {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    SourceDataDto collectData(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate,
                              @N DateTime finishDate) throws ReportingServiceException;
}
