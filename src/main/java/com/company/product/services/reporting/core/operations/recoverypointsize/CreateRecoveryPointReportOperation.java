/*
 * Builds a recovery point size report in one output type for a resource identified by id and type,
 * using the given start and finish dates. Each data collector that supports the type gathers
 * source data. A timestamped file name is then built in the client's time zone, and matching
 * writers turn the data into files. Collector and writer beans are read from the Spring context
 * once in init, which must run before run. The files of all supporting collectors are merged by
 * output type, and every failure is rethrown as a ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportRequest;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.recoverypointsize.collector.RecoveryPointSizeReportDataCollector;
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
public class CreateRecoveryPointReportOperation {
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private Map<String, RecoveryPointSizeReportDataCollector> collectorStrategyBeans;
    private Map<String, ReportWriter> writerStrategyBeans;

    @PostConstruct
    public void init() throws Exception {
        // Same lookup flags as for the writers below: non-singleton beans are left out, and lazy
        // beans are not initialized just to find them.
        this.collectorStrategyBeans = applicationContext.getBeansOfType(RecoveryPointSizeReportDataCollector.class, false, false);
        this.writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    public CreateRecoveryPointReportResponse run(final CreateRecoveryPointReportRequest request) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.rp.size.report.request", request);

        return create(
                request.getId(),
                request.getType(),
                request.getClientZone(),
                request.getOutputType(),
                request.getStartDate(),
                request.getFinishDate()
        );
    }

    private CreateRecoveryPointReportResponse create(
            final Long id,
            final ResourceConstants.TYPE type,
            final DateTimeZone clientZone,
            final ReportingConstants.OUTPUT_TYPE outputType,
            final @N DateTime startDate,
            final @N DateTime finishDate
    ) throws ReportingServiceException {
        try {
            final Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();

            for (final RecoveryPointSizeReportDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    // The start and finish dates go to the collector unchanged; the output type is
                    // checked only through supports and is not passed to collectData.
                    final SourceDataDto data = strategy.collectData(id, type, clientZone, startDate, finishDate);
                    // The clock is read again for each supporting collector, so the file names
                    // from different collectors may differ in their timestamp.
                    final DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
                    String fileName = Lang.get("service.reporting.recovery.point.pattern", RenderingUtils.prettyDateEn(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7En()));
                    fileName = RenderingUtils.renderFilename(fileName, "_");
                    final GeneratedReport report = generateReport(outputType, fileName, data);
                    // An entry with the same output type overwrites an earlier one, and a null
                    // report from generateReport makes this call throw, which the catch below
                    // wraps.
                    result.putAll(report.getTargetFiles());
                }
            }

            // Empty when no collector supports the output type; the FeatureNotSupportedException
            // thrown here is also wrapped by the catch below.
            if (result.isEmpty()) {
                throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
            }

            return new CreateRecoveryPointReportResponse(new GeneratedReport(result));
        } catch (final Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private GeneratedReport generateReport(final ReportingConstants.OUTPUT_TYPE outputType, final String fileName, final SourceDataDto data) throws ReportingServiceException {
        GeneratedReport report = null;
        for (final ReportWriter writer : writerStrategyBeans.values()) {
            if (writer.supports(outputType)) {
                // When several writers support the type, each one writes, but only the last result
                // is kept; with none, the method returns null.
                report = writer.write(fileName, outputType, data);
            }
        }

        return report;
    }

}
