package com.company.product.services.reporting.core.operations;

import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates the overview report of all jobs (the report of no group is the report of every job) in
 * the output types and mails it to the recipients.
 */
@Component
public class CreateAndSendGroupRunReportOperation extends AbstractSendReportOperation {

    private final CreateJobReportOperation createJobReportOperation;

    @Autowired
    public CreateAndSendGroupRunReportOperation(@Qualifier("AlerterMain") Alerter alerter,
                                                MessageNotificationService messageNotificationService,
                                                CreateJobReportOperation createJobReportOperation) {
        super(alerter, messageNotificationService);
        this.createJobReportOperation = createJobReportOperation;
    }

    public void run(String recipientList, DateTimeZone clientTimeZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes)
            throws ReportingServiceException {
        List<GeneratedReport> reports = new ArrayList<>(outputTypes.size());
        try {
            for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
                reports.add(createJobReportOperation.run(new CreateJobRunReportRequest()
                        .setTarget((Group) null).setClientZone(clientTimeZone).setOutputType(outputType).setDisableHtmlInTitle(true)).getReport());
            }
            sendReports(recipientList, Lang.get("service.reporting.overview.report.title"), reports);
        } finally {
            for (GeneratedReport report : reports) {
                deleteAllFiles(report);
            }
        }
    }
}
