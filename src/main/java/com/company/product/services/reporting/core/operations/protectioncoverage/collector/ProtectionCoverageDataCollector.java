/*
 * Contract for one output form of the protection coverage report, chosen per output type through
 * supports. getProtectedItemAmount and getTotalItemAmount read the counts back from data returned
 * by collectData of the same implementation, because the shown implementations cast that data to
 * their own types.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;

import org.joda.time.DateTimeZone;

/**
 * Collects the data of the protection coverage report, for the output types it supports, and
 * counts the protected and the total items in it.
 */
public interface ProtectionCoverageDataCollector {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    SourceDataDto collectData(ReportingConstants.OUTPUT_TYPE outputType, DateTimeZone clientZone) throws ReportingServiceException;

    int getProtectedItemAmount(SourceDataDto data);

    int getTotalItemAmount(SourceDataDto data);
}
