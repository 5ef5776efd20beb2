/*
 * Runs local command lines through Apache Commons Exec under a watchdog timeout. Standard output
 * is piped to the dump alerter, and standard error is buffered for alarms and logs. run takes a
 * request for a job's pre- or post-action and reports an IOException as a failed response. The
 * private runLocalScript picks the timeout from job options, then takes one of two paths. It
 * either queues the run on the task executor, where failures only raise a skipped alarm, or runs
 * it inline, where failOnError chooses between a pre/post failed alarm with a rethrown exception
 * and a skipped alarm. The single-argument overload runs a command with the default timeout and
 * returns success as a boolean.
 */
package com.company.product.services.job.run.processing.service.script;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessRequest;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessResponse;
import com.company.product.services.job.run.processing.service.script.events.JobActionFailureSkippedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPostActionFailedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPreActionFailedAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LocalExecutableRunService {

	@Autowired
	private TaskExecutorService taskExecutorService;
	
	@Autowired
	@Qualifier(value = "AlerterJobs")
	private Alerter alerter;

	@Autowired
	@Qualifier(value = "AlerterDump")
	private Alerter alerterDump;

	public static final int SUCCESS_EXIT_VALUE = 0;
	/**
	 * Default timeout in milliseconds: 30 minutes, which is 1,800,000 ms.
	 */
	public static final long EXEC_TIMEOUT = 30 * 60 * 1000;

	/**
	 * 
	 * @param request the local process to run
	 * @return the response, marked as failed on error
	 */
	public RunLocalProcessResponse run(RunLocalProcessRequest request) {
		try {
			// A failOnError failure in an inline run reaches this catch as an IOException. Queued
			// runs return here as soon as they are queued.
			runLocalScript(request.getCommandLine(), request.getJob(), request.getAccountInfo(), request.isAsync(), request.getFailOnError(), request.getIsPreJob());
			return new RunLocalProcessResponse();
		} catch (IOException e) {
			alerter.error(e);
			return (RunLocalProcessResponse) new RunLocalProcessResponse().failed(Utils.getDescription(e));
		}
	}

	private void runLocalScript(String commandLine, Job job, AccountInfo accountInfo, boolean async, boolean failOnError, boolean preJob) throws IOException {

		alerter.l7info("services.job.local.process.about.to.run", failOnError, async, commandLine);
		// Message key that names the action in alarms, chosen by whether this is the pre- or
		// post-job run.
		String actionKey = preJob ? "services.job.local.process.action.name.pre" : "services.job.local.process.action.name.post";

		// assamble common things
		JobOptions jobOptions = job.getJobOptions();
		Long configTimeoutInSecs = preJob ? jobOptions.getPreScriptTimeoutInSecs() : jobOptions.getPostScriptTimeoutInSecs();
		
		// Configured seconds become milliseconds, for example 120 becomes 120000. A null setting
		// falls back to the 30-minute default.
		long timeout = (configTimeoutInSecs == null) ? EXEC_TIMEOUT : configTimeoutInSecs * 1000l;

		final CommandLine cmdLine = CommandLine.parse(commandLine);
		final DefaultExecutor executor = DefaultExecutor.builder().get();		
		executor.setWatchdog(ExecuteWatchdog.builder().setTimeout(Duration.ofMillis(timeout)).get()); 
		// Commons Exec treats any other exit value as a failure and throws ExecuteException, which
		// is an IOException.
		executor.setExitValue(SUCCESS_EXIT_VALUE);

		if (async) {

			// schedule task
			taskExecutorService.queue("Local script run for " + job.getName(), accountInfo, factory -> {
				final ByteArrayOutputStream errStream = new ByteArrayOutputStream();
				try {
					// Standard output goes to an ExecStreamHandler over the dump alerter. Standard
					// error is collected in errStream for the alarm text.
					executor.setStreamHandler(new PumpStreamHandler(new ExecStreamHandler(alerterDump), errStream));
					int exitValue = executor.execute(cmdLine);
					if (exitValue != SUCCESS_EXIT_VALUE) {
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailureSkippedAlarm(job, Lang.get(actionKey), 
								Lang.get("services.job.local.process.invalid.exit.code", exitValue), errStream.toString(Charset.defaultCharset())));
					}
				} catch (IOException e) {
					alerter.error(e);
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailureSkippedAlarm(job, Lang.get(actionKey),
							Lang.get("services.job.local.process.error", Utils.getDescription(e)), errStream.toString(Charset.defaultCharset())));
				} finally {
					alerter.l7info("services.job.local.process.finished");
					// The buffered standard error is dumped whether the run succeeded or failed.
					alerterDump.l7info("services.job.local.process.dump", errStream.toString(Charset.defaultCharset()));
				}
			});

		} else {

			final ByteArrayOutputStream errStream = new ByteArrayOutputStream();
			try {
				executor.setStreamHandler(new PumpStreamHandler(new ExecStreamHandler(alerterDump), errStream));
				int exitValue = executor.execute(cmdLine);
				if (exitValue != SUCCESS_EXIT_VALUE) {
					// With failOnError set, the pre- or post-action failed alarm is chosen by
					// preJob. Otherwise a skipped alarm is raised.
					if (failOnError) {
						if (preJob)
							alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobPreActionFailedAlarm(job, Lang.get(actionKey), 
									Lang.get("services.job.local.process.invalid.exit.code", exitValue), errStream.toString(Charset.defaultCharset())));
						else
							alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobPostActionFailedAlarm(job, Lang.get(actionKey), 
									Lang.get("services.job.local.process.invalid.exit.code", exitValue), errStream.toString(Charset.defaultCharset())));
					} else {
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailureSkippedAlarm(job, Lang.get(actionKey),
								Lang.get("services.job.local.process.invalid.exit.code", exitValue), errStream.toString(Charset.defaultCharset())));
					}
					// The catch below handles this throw. It raises its own alarm for the same
					// failure and rethrows only when failOnError is set.
					throw new IOException("script exit value=" + exitValue);
				}

			} catch (IOException e) {
				// Handles launch errors and exit-value failures. With failOnError the exception
				// goes on to run, which marks the response failed.
				if (failOnError) {
					if (preJob)
							alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobPreActionFailedAlarm(job, Lang.get(actionKey),
								Lang.get("services.job.local.process.error", Utils.getDescription(e)), errStream.toString(Charset.defaultCharset())));
					else
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobPostActionFailedAlarm(job, Lang.get(actionKey),
								Lang.get("services.job.local.process.error", Utils.getDescription(e)), errStream.toString(Charset.defaultCharset())));

					throw e;
				}
					
				// Without failOnError the error is logged and swallowed, so runLocalScript returns
				// normally.
				alerter.error(e);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailureSkippedAlarm(job, Lang.get(actionKey),
						Lang.get("services.job.local.process.error", Utils.getDescription(e)), errStream.toString(Charset.defaultCharset())));
			} finally {
				alerter.l7info("services.job.local.process.finished");
				// Runs on every outcome, including the rethrow, so standard error is always
				// dumped.
				alerterDump.l7info("services.job.local.process.dump", errStream.toString(Charset.defaultCharset()));
			}
		}
	}

	
	/**
	 * Runs a command with the fixed 30-minute timeout and no job context. Returns true only for
	 * exit value 0. Any IOException is logged and gives false.
	 */
	public boolean runLocalScript(String commandLine) {
		final CommandLine cmdLine = CommandLine.parse(commandLine);
		final DefaultExecutor executor = new DefaultExecutor();
		executor.setExitValue(SUCCESS_EXIT_VALUE);
		executor.setWatchdog(new ExecuteWatchdog(EXEC_TIMEOUT));

		final ByteArrayOutputStream errStream = new ByteArrayOutputStream();
		try {
			executor.setStreamHandler(new PumpStreamHandler(new ExecStreamHandler(alerterDump), errStream));
			int exitValue = executor.execute(cmdLine);
			if (exitValue == SUCCESS_EXIT_VALUE)
				return true;
			
		} catch (IOException e) {
			alerter.error(e);
		} 
		
		return false;
	}
}
