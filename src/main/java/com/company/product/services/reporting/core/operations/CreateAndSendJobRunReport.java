package com.company.product.services.reporting.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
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
 * Creates the report of a job's last run in the output types and mails it to the recipients.
 */
@Component
public class CreateAndSendJobRunReport extends AbstractSendReportOperation {

    private final CreateJobReportOperation createJobReportOperation;

    @Autowired
    public CreateAndSendJobRunReport(@Qualifier("AlerterMain") Alerter alerter, MessageNotificationService messageNotificationService,
                                     CreateJobReportOperation createJobReportOperation) {
        super(alerter, messageNotificationService);
        this.createJobReportOperation = createJobReportOperation;
    }

    public void run(Job job, String recipientList, DateTimeZone clientTimeZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes)
            throws ReportingServiceException {
        List<GeneratedReport> reports = new ArrayList<>(outputTypes.size());
        try {
            for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
                CreateJobReportResponse response = createJobReportOperation.run(new CreateJobRunReportRequest()
                        .setTarget(job).setClientZone(clientTimeZone).setOutputType(outputType).setDisableHtmlInTitle(true));
                reports.add(response.getReport());
            }
            sendReports(recipientList, Lang.get("service.reporting.job.report.title", job.getName()), reports);
        } finally {
            for (GeneratedReport report : reports) {
                deleteAllFiles(report);
            }
        }
    }
}
