/*
 * A prototype-scoped job action. It detects transporters in one read session, then either stores
 * the result in the job run context or hands it to a waiting deferred response. It succeeds or
 * fails on whether any transporter is available. gr, jobService, activity and alerter are not
 * declared here and come from AbstractJobAction.
 */
package com.company.product.hypervisors.physical.job.run.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.transporter.PhysicalTransporterSelectionService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Detects, once for the whole job, which transporters reach the VMware targets of a recovery or
 * flash boot of physical backups, before any job object selects its transporters. The result is
 * the job's TransporterDetectionResponse in the run context: a deferred placeholder put there
 * earlier takes it over, so the job objects select from it without detecting again. The job fails
 * when no transporter reaches any target; the detection has then raised its alarm.
 */
@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope("prototype")
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

    /**
     * The component is registered under this name, so the action is looked up by this string.
     */
    public static final String BEAN_NAME = "PhysicalDetectTransporterAvailability";

    @Autowired
    private PhysicalTransporterSelectionService physicalTransporterSelectionService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();
            final Job job = jobRunContext.getJob();

            // The targets are VMware objects, as PhysicalSelectAndLockTransporters selects them.
            // The detection reads the job's objects and their hosts in one session.
            TransporterDetectionResponse detectionResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // This cast is unchecked; T is inferred as TransporterDetectionResponse at the
                    // assignment.
                    return (T) physicalTransporterSelectionService.detectTransporters(new DetectTransportersRequest()
                            .setJob(job)
                            .setSourceObjects(jobService.getSourceObjects(job))
                            .setHvType(CommonConstants.HvType.VMWARE)
                            .setActivity(activity)
                            .setStopListener(new DefaultStopListener() {
                                @Override
                                public boolean isStopped() {
                                    // Polls the run's stop flag, so stopping the job also stops
                                    // the detection.
                                    return jobRunContext.isStopped();
                                }
                            }));
                }
            });
            // A stopped detection ends the action as stopped, before anything is stored in the
            // context.
            if (detectionResponse.isStopped()) {
                return RunJobActionResponse.stopped();
            }

            // This is null when no response of this class has been stored yet.
            TransporterDetectionResponse jobDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            if (jobDetectionResponse == null) {
                // With no response stored yet, this run's response becomes the job's response.
                jobRunContext.addActionState(detectionResponse);
            } else {
                // Locking the shared response makes the deferred check and the initialization one
                // step for every thread that synchronizes on the same object.
                synchronized (jobDetectionResponse) {
                    // A stored response that is not deferred is left as it is, and this run's
                    // result only decides success below.
                    if (jobDetectionResponse.isDeferredResponse()) {
                        jobDetectionResponse.initializeDeferred(detectionResponse);
                    }
                }
            }

            // Success is decided by this run's detection, not by the stored response.
            if (!detectionResponse.hasAvailableTransporters()) {
                alerter.l7warn(Options.prefixedBy(job), "services.transporter.selection.vm.load.fail");
                return RunJobActionResponse.failed(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any failure, including one from the read session, is alerted and returned as a
            // failed response rather than thrown.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }
}
