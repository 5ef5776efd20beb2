/*
 * Builds the protection coverage report once per requested output type through
 * CreateProtectionCoverageReportOperation. It then mails all the generated files in one message
 * under the localized report title. The files are deleted afterwards, whether building or sending
 * succeeded or not. The alerter and the message notification service go to
 * AbstractSendReportOperation, which provides sendReports and deleteAllFiles.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.operations.AbstractSendReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates the protection coverage report in the output types and mails it to the recipients.
 */
@Component
public class CreateAndSendProtectionCoverageReport extends AbstractSendReportOperation {

    /**
     * Builds one report per call and is shared by all runs of this component.
     */
    private final CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation;

    @Autowired
    public CreateAndSendProtectionCoverageReport(@Qualifier("AlerterMain") Alerter alerter,
                                                 MessageNotificationService messageNotificationService,
                                                 CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation) {
        super(alerter, messageNotificationService);
        this.createProtectionCoverageReportOperation = createProtectionCoverageReportOperation;
    }

    /**
     * Reports are built in the order of outputTypes. An empty list builds nothing, and sendReports
     * is still called with an empty list. If the second of three types fails, the first report is
     * already in reports; its files are deleted in the finally block before the exception
     * propagates, and no mail goes out.
     */
    public void run(String recipientList, DateTimeZone clientTimeZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes)
            throws ReportingServiceException {
        // Filled as each report is built, so the finally block deletes exactly the files created
        // so far.
        List<GeneratedReport> reports = new ArrayList<>(outputTypes.size());
        try {
            for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
                // Each request carries the client time zone and one output type. Only the
                // GeneratedReport of the response is kept.
                reports.add(createProtectionCoverageReportOperation.run(new CreateProtectionCoverageReportRequest()
                        .setClientZone(clientTimeZone).setOutputType(outputType)).getReport());
            }
            // Sending happens only after every output type was built, so a failure while building
            // means no mail at all.
            sendReports(recipientList, Lang.get("service.reporting.protection.coverage.report.title"), reports);
        } finally {
            // Also runs after a successful send, so the generated files exist only while run is
            // executing.
            for (GeneratedReport report : reports) {
                deleteAllFiles(report);
            }
        }
    }
}
