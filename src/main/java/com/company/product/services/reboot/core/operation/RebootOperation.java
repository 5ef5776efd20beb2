/*
 * Restarts the services in stages and publishes its progress through a shared state holder. run
 * marks the state REBOOTING, asks each running activity to stop and then polls until none report
 * RUNNING. If some activities are still running, it records STOP_RUNNING_ACTIVITIES_FAILED with
 * their names. Otherwise it queues a background task that copies an OS-specific restart script
 * into a temporary directory and runs it. REBOOT_STATE is static and guarded by STATE_LOCK, so
 * every instance reads and writes the same state, and getRebootState returns a new holder built
 * from that state.
 */
package com.company.product.services.reboot.core.operation;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.facade.integration.ActivityFacadeIntegration;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.reboot.core.RebootServiceException;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reboot operation implementation.
 *
 */
@Component
public class RebootOperation {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Pause in milliseconds that the queued task passes to Thread.sleep before the script starts.
     */
    private static final int REBOOT_DELAY = 3; // ms
    /**
     * Used only when multitenancy mode is on: it waits five seconds after REBOOTING is published,
     * before any activity is stopped.
     */
    private static final int TIMEOUT_WAIT_CHANGE_STATE = 5 * 1000; // (ms) wait a few seconds so that we can follow up
                                                                   // work of activities changing state
    private static final int TIMEOUT_WAIT_ACTIVITY_STOPPED = 15 * 1000; // (ms) wait activity stopping

    /**
     * Progress from 0 to 100 for this instance; each state update stores this listener in the
     * shared holder, so readers of the state can follow the percentages reported below.
     */
    private final ProgressListener progressListener = ProgressListener.create(0, 100, null);

    private static final String RESOURCE_FOLDER = "scripting/reboot/";
    private static final String LINUX_REBOOT_SCRIPT = "restart_svcs.sh";
    /**
     * After the Linux script finishes, dumpLogFile reads this path and logs it; no code in this
     * class writes to it.
     */
    public static final String LINUX_REBOOT_SCRIPT_LOG = "/tmp/nkv-install.log";
    private static final String WINDOW_REBOOT_SCRIPT = "restart_svcs.bat";

    /**
     * Guards every read and write of REBOOT_STATE; both fields are static, so the lock covers all
     * instances.
     */
    private static final Object STATE_LOCK = new Object();
    private static final RebootStateHolder REBOOT_STATE = RebootStateHolder.empty();


    /**
     * The start reboot.
     *
     * @throws RebootServiceException if any errors occurred
     */
    public void run() throws RebootServiceException {
        try {
            alerter.l7info("reboot.state.starting");

            progressListener.report(5);

            // Published before any waiting or stopping, so a caller polling getRebootState sees
            // REBOOTING as soon as run begins.
            updateRebootState(RebootStateHolder.STATE.REBOOTING, null, null, progressListener);

            // Wait a few seconds (TIMEOUT_WAIT_CHANGE_STATE) so that we can follow up with work of activities changing state
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                Utils.sleepPeacefully(TIMEOUT_WAIT_CHANGE_STATE);
            }

            progressListener.report(10);

            // Blocks until no activity reports RUNNING or the retries run out; false is also
            // returned when stopping throws.
            boolean isStoppedAll = stopAllActivities();

            progressListener.report(30);

            if (!isStoppedAll) {
                // Queries again for the activities still RUNNING, so the message and the stored
                // list name exactly those that did not stop.
                List<String> activityNames = gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING)
                        .stream()
                        .map(Activity::getName)
                        .collect(Collectors.toList());

                String msg = Lang.get("reboot.cannot.stop.all.activities", String.join(",", activityNames), VersionService.getProductVersion().getSupportUrl());

                progressListener.report(100);

                updateRebootState(RebootStateHolder.STATE.STOP_RUNNING_ACTIVITIES_FAILED, msg, activityNames, progressListener);
            } else {
                // The reboot runs on the task executor, so run returns right after queuing it; a
                // failure inside the task is recorded as FAILED in the shared state but never
                // reaches run's caller.
                taskExecutorService.queue(Lang.get("reboot.start.rebooting.task"), BasicAccountInfo.create(), (taskListener) -> {
                    try {
                        Thread.sleep(REBOOT_DELAY);

                        doReboot();

                    } catch (Throwable t) {
                        progressListener.report(100);

                        updateRebootState(RebootStateHolder.STATE.FAILED, t.getMessage(), null, progressListener);
                    }
                });
            }

            // Logged both after a stop failure and after queuing, so it marks the end of run, not
            // a finished restart.
            alerter.l7info("reboot.state.done");
        } catch (Throwable t) {
            progressListener.report(100);

            // Any exception from the steps above sets FAILED with progress at 100 before it is
            // rethrown wrapped in RebootServiceException.
            updateRebootState(RebootStateHolder.STATE.FAILED, t.getMessage(), null, progressListener);

            throw new RebootServiceException(t);
        }
    }

    /**
     * Return the current reboot stage
     *
     * @return The reboot state
     */
    public RebootStateHolder getRebootState() {
        synchronized (STATE_LOCK) {
            // Built while holding the lock, so it is never created while updateRebootState is
            // partway through its chained setters.
            return new RebootStateHolder(RebootOperation.REBOOT_STATE);
        }
    }

    /**
     * Update the reboot stage
     * @param state The reboot state.
     * @param failureReason The reason of failure (if any).
     * @param runningActivities The list of running activities (if any)
     * @param progressListener The progress listener.
     */
    private void updateRebootState(RebootStateHolder.STATE state, @N String failureReason, @N List<String> runningActivities, @N ProgressListener progressListener) {
        // All four setters run under one lock, so a reader never sees a new state next to the
        // previous state's reason or activity list.
        synchronized (STATE_LOCK) {
            REBOOT_STATE
                    .setState(state)
                    .setFailureReason(failureReason)
                    .setRunningActivities(runningActivities)
                    .setProgressListener(progressListener);
        }
    }

    /**
     * Sends a stop command for all activities.
     * @return whether all activities were stopped or not.
     */
    @SuppressWarnings("unchecked")
    private boolean stopAllActivities() {
        boolean isStoppedAll = false;

        try {
            // Stop all running activities
            List<Activity> activities = gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING);

            alerter.l7info("reboot.running.activities.text", activities.size());

            for (Activity activity : activities) {
                // Null entries in the query result are skipped instead of failing the whole loop.
                if (activity == null) {
                    continue;
                }

                // Only activities whose status is outside NOT_RUNNING_STATUS get a stop command,
                // sent through the integration registered for that activity's type.
                if (!Activity.STATUS.NOT_RUNNING_STATUS.contains(activity.getStatus())) {
                    alerter.l7info("reboot.stopping.activity", activity.getName());

                    integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class)
                    .get(activity.getType()).stop(activity.getId());
                }
            }

            // Verify that the activities are actually not running anymore
            int maxRetries = 10;
            int count = gr.getInstanceCount(Activity.class, null, "status", Activity.STATUS.RUNNING);

            // Polls at most ten times and sleeps TIMEOUT_WAIT_ACTIVITY_STOPPED (15 s) before each
            // recount, so the wait is at most 150 s; for example, a count of 2 that drops to 0
            // after the first sleep ends the loop after 15 s.
            while (count > 0 && maxRetries-- > 0) {
                Utils.sleepPeacefully(TIMEOUT_WAIT_ACTIVITY_STOPPED);

                count = gr.getInstanceCount(Activity.class, null, "status", Activity.STATUS.RUNNING);
            }

            // True only when the last count was zero; if the ten retries run out while any
            // activity is still RUNNING, the result is false.
            isStoppedAll = (0 == count);
        } catch (Throwable t) {
            // Any failure, including one from a single stop call, is logged and leaves the result
            // false, so run records the stop failure instead of throwing.
            alerter.error(t.getMessage());
        }

        return isStoppedAll;
    }

    /**
     * Execute reboot script
     */
    private void doReboot() throws Exception {
        // Windows gets the .bat script and every other OS gets the shell script; the name is also
        // the resource name under RESOURCE_FOLDER.
        String script = OsUtils.isWindows() ? WINDOW_REBOOT_SCRIPT : LINUX_REBOOT_SCRIPT;

        // The script is written into a new private directory created under the temp directory.
        File tmpDir = Files.createTempDirectory("reboot").toFile();

        File scriptTargetFile = null;
        try {
            // The resource is copied under its own name into the new temporary directory, and the
            // script is run from there.
            try (InputStream scriptStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {
                scriptTargetFile = new File(tmpDir, script);
                FileUtils.copyInputStreamToFile(scriptStream, scriptTargetFile);


                alerter.l7info("reboot.execute.script", scriptTargetFile.getPath());

                if (OsUtils.isLinux()) {
                    // executeCmd waits for each command to exit, so the script runs only after
                    // chmod finishes, and the log is read only after the script ends.
                    executeCmd("chmod", "755", scriptTargetFile.getAbsolutePath());

                    executeCmd("/bin/sh", scriptTargetFile.getAbsolutePath());

                    dumpLogFile(LINUX_REBOOT_SCRIPT_LOG);
                } else {
                    executeCmd("cmd.exe", "/c", scriptTargetFile.getAbsolutePath());
                }
            }
        } finally {
            // scriptTargetFile stays null if the failure happened before it was assigned; in that
            // case only the directory is removed.
            if (scriptTargetFile != null) {
                alerter.l7info("reboot.delete.script", scriptTargetFile.getPath());

                if (!scriptTargetFile.delete()) {
                    scriptTargetFile.deleteOnExit();
                }
            }

            // The directory is deleted after the script because File.delete fails on a non-empty
            // directory; deleteOnExit is the fallback for both.
            if (!tmpDir.delete()) {
                tmpDir.deleteOnExit();
            }
        }
    }

    /**
     * Dump the log file content.
     *
     * @param logFilePath The path to the log file.
     */
    private void dumpLogFile(String logFilePath) {
        try {
            File logFile = new File(logFilePath);
            // A missing log file is not an error, and nothing is logged for it.
            if (!logFile.exists()) {
                return;
            }

            String logContents = FileUtils.readFileToString(logFile, StandardCharsets.UTF_8);

            alerter.l7info("reboot.script.log", logContents);
        } catch (Throwable t) {
            // Read errors are logged and swallowed, so they never turn a finished script run into
            // a reboot failure.
            alerter.error(t);
        }
    }

    /**
     * Execute a command
     *
     * @param command The command
     * @throws IOException if any I/O error occurs
     * @throws InterruptedException if interrupted while waiting for the process
     */
    private void executeCmd(String... command) throws IOException, InterruptedException {
        // Standard error is merged into standard output, so the process has a single output
        // stream.
        ProcessBuilder builder = new ProcessBuilder().command(command)
                .redirectErrorStream(true);

        Process process = builder.start();

        // Blocks until the process ends; a non-zero exit code is only logged, never thrown, so the
        // caller carries on regardless.
        int exitCode = process.waitFor();

        alerter.l7info("reboot.state.return.code", String.join(" ", command), exitCode);
    }
}
