/*
 * Builds a protection coverage report for one output type. Each data collector that supports the
 * type gathers source data, adds its protected and total item counts, and passes the data to a
 * matching report writer. Collector and writer beans are looked up once from the Spring context
 * after injection, so init must have run before run is called. Files from every supporting
 * collector are merged into one map keyed by output type. Any failure, including an unsupported
 * type, reaches the caller as a ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.protectioncoverage.collector.ProtectionCoverageDataCollector;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CreateProtectionCoverageReportOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Keyed by bean name; filled once in init and read on every report request without a further
     * lookup.
     */
    private Map<String, ProtectionCoverageDataCollector> collectorStrategyBeans;
    private Map<String, ReportWriter> writerStrategyBeans;

    @PostConstruct
    public void init() throws Exception {
        // The two false flags leave out non-singleton beans and do not force lazy-init singletons
        // or factory-made objects to be initialized just to find collectors.
        this.collectorStrategyBeans = applicationContext.getBeansOfType(ProtectionCoverageDataCollector.class, false, false);
        this.writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    public CreateProtectionCoverageReportResponse run(final CreateProtectionCoverageReportRequest request) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.protection.coverage.report", request);
        return create(request.getClientZone(), request.getOutputType());
    }

    private CreateProtectionCoverageReportResponse create(final DateTimeZone clientZone, final ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            final Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();

            // Counts add up across every supporting collector; for example, collectors reporting
            // 10 total with 4 protected and 5 total with 5 protected give 15 and 9.
            int totalItemAmount = 0;
            int protectedItemAmount = 0;
            for (final ProtectionCoverageDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    final SourceDataDto data = strategy.collectData(outputType, clientZone);
                    protectedItemAmount += strategy.getProtectedItemAmount(data);
                    totalItemAmount += strategy.getTotalItemAmount(data);
                    final GeneratedReport report = generateProtectionCoverageReport(clientZone, outputType, data);
                    // putAll replaces any entry with the same output type, so if two collectors
                    // produce a file of that type only the later one is kept; a null report makes
                    // this call throw, which the catch below wraps.
                    result.putAll(report.getTargetFiles());
                }
            }

            // Empty when no collector supports the type; the exception thrown here is itself
            // caught below and wrapped.
            if (result.isEmpty()) {
                throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
            }

            return new CreateProtectionCoverageReportResponse(new GeneratedReport(result), totalItemAmount, protectedItemAmount);

        } catch (final Throwable t) {
            // Catching Throwable turns every failure, errors included, into the checked service
            // exception that run declares.
            throw new ReportingServiceException(t);
        }
    }

    private GeneratedReport generateProtectionCoverageReport(final DateTimeZone clientZone, final ReportingConstants.OUTPUT_TYPE outputType, final SourceDataDto data) throws ReportingServiceException {
        // The timestamp is taken in the client's time zone each time a report is written, so
        // reports from several collectors may carry different timestamps.
        final DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
        final String reportTimestamp = RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En());
        String fileName = Lang.get("service.reporting.pc.file.pattern", reportTimestamp);
        fileName = RenderingUtils.renderFilename(fileName, "_");

        GeneratedReport report = null;
        // Every writer that supports the type writes, but only the last one's result is returned;
        // null is returned when none supports it.
        for (final ReportWriter writer : writerStrategyBeans.values()) {
            if (writer.supports(outputType)) {
                report = writer.write(fileName, outputType, data);
            }
        }
        return report;
    }
}
