/*
 * Both run phases share runScript, whose flag picks either the pre-script or the post-script set
 * of options. A blank path or any mode other than ALWAYS skips the phase. Behavior and error mode
 * become the request's async and fail-on-error flags. A failed service response or any exception
 * becomes a failed action.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.script.LocalExecutableRunService;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessRequest;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the job's pre script on this server before the job's work (main run) and its post script
 * after it (post run), as the job options set them: only when the execution mode is ALWAYS; the
 * job waits for the script unless the behavior is PROCEED, and a failure fails the job only when
 * the job waits and the error mode is FAIL.
 */
@Component(RunLocalExecutable.BEAN_NAME)
@Scope("prototype")
public class RunLocalExecutable extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "RunLocalExecutable";

    @Autowired
    private LocalExecutableRunService localExecutableRunService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // true selects the pre-script options.
        return runScript(request.getContext(), true);
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // false selects the post-script options.
        return runScript(request.getContext(), false);
    }

    private RunJobActionResponse runScript(JobRunContext context, boolean preJob) {
        try {
            // The job held in the context is reattached before its options are read.
            Job job = gr.reattach(context.getJob());
            JobOptions options = job.getJobOptions();
            JobOptions.SCRIPT_EXECUTION_MODE mode = preJob ? options.getPreScriptExecutionMode() : options.getPostScriptExecutionMode();
            String path = preJob ? options.getPreScriptExecutionPath() : options.getPostScriptExecutionPath();
            // A null mode skips as well, since only ALWAYS passes; so does a path that is only
            // whitespace.
            if (!JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS.equals(mode) || StringUtils.isBlank(path)) {
                return RunJobActionResponse.skipped();
            }
            JobOptions.SCRIPT_BEHAVIOR behavior = preJob ? options.getPreScriptBehavior() : options.getPostScriptBehavior();
            JobOptions.SCRIPT_ERROR_MODE errorMode = preJob ? options.getPreScriptErrorMode() : options.getPostScriptErrorMode();
            // PROCEED means the job does not wait for the script to end.
            boolean async = JobOptions.SCRIPT_BEHAVIOR.PROCEED.equals(behavior);
            // A script the job does not wait for can never fail it. For example, behavior PROCEED
            // with error mode FAIL gives async true and failOnError false.
            boolean failOnError = !async && JobOptions.SCRIPT_ERROR_MODE.FAIL.equals(errorMode);

            RunLocalProcessResponse response = localExecutableRunService.run(new RunLocalProcessRequest()
                    .setCommandLine(path)
                    .setJob(job)
                    .setAccountInfo(context.getAccountInfo())
                    .setAsync(async)
                    .setFailOnError(failOnError)
                    .setIsPreJob(preJob));
            // The reason from the service becomes the reason of the failed action.
            if (response.isFailed()) {
                return RunJobActionResponse.failed(response.getReason());
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any error, including one from reattaching, is logged and fails the action.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }
}
