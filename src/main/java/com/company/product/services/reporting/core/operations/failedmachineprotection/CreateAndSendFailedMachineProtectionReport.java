package com.company.product.services.reporting.core.operations.failedmachineprotection;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.operations.AbstractSendReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates the report of the machines whose protection failed in the period, in the output types,
 * and mails it to the recipients.
 */
@Component
public class CreateAndSendFailedMachineProtectionReport extends AbstractSendReportOperation {

    private final CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation;

    @Autowired
    public CreateAndSendFailedMachineProtectionReport(@Qualifier("AlerterMain") Alerter alerter,
                                                      MessageNotificationService messageNotificationService,
                                                      CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation) {
        super(alerter, messageNotificationService);
        this.createFailedMachineProtectionReportOperation = createFailedMachineProtectionReportOperation;
    }

    public void run(String recipientList, DateTimeZone clientTimeZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes,
                    @N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
        List<GeneratedReport> reports = new ArrayList<>(outputTypes.size());
        try {
            for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
                reports.add(createFailedMachineProtectionReportOperation.run(new CreateFailedMachineProtectionReportRequest()
                        .setClientZone(clientTimeZone).setOutputType(outputType)
                        .setStartDate(startDate).setFinishDate(finishDate)).getReport());
            }
            sendReports(recipientList, Lang.get("service.reporting.failed.pc.report.title"), reports);
        } finally {
            for (GeneratedReport report : reports) {
                deleteAllFiles(report);
            }
        }
    }
}
