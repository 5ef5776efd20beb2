/*
 * A post-run action that reattaches the job and checks its send-reports option. It then hands the
 * job, the recipient list and the resolved time zone to the reporting service, which builds and
 * sends the report. Errors are logged and fail the action.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.reporting.core.ReportingService;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the run, mails the report of the run to the job's recipients when the job options ask
 * for reports. The report is shown in the job's own time zone.
 */
@Component(SendJobReport.BEAN_NAME)
@Scope("prototype")
public class SendJobReport extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "SendJobReport";

    @Autowired
    private ReportingService reportingService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            Job job = gr.reattach(request.getContext().getJob());
            JobOptions options = job.getJobOptions();
            // Null options, and a send flag that is null or false, all skip; Boolean.TRUE.equals
            // avoids unboxing a null flag.
            if (options == null || !Boolean.TRUE.equals(options.getSendReports())) {
                return RunJobActionResponse.skipped();
            }
            // DateTimeZone.forID throws for an id it does not recognise, and the catch below turns
            // that into a failed action.
            reportingService.createAndSendJobRunReport(job, options.getRecipientList(), DateTimeZone.forID(job.resolveTimezone()));
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }
}
