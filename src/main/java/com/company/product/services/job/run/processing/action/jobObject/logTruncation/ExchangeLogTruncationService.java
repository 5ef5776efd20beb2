/*
 * Runs guest-side log truncation on a VM in three separately called stages: preTruncation,
 * truncate and cleanup. Each stage copies a batch file and a script from classpath resources into
 * one working folder on the guest and runs the batch file through ScriptExecution. It then streams
 * the guest log into the log-truncation alerter and deletes the folder. preTruncation and truncate
 * call init and create the folder themselves, and they turn any failure into a false result plus
 * alarms. cleanup only logs exceptions. A failing script's exit code is mapped to a warning event
 * by processLogTruncationScriptExitCode.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.hypervisors.shared.vmware.event.EventError110;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError104;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError109;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container build a new instance for each lookup or injection point
 * instead of sharing one.
 */
@Component
@Scope("prototype")
public class ExchangeLogTruncationService {

    @Autowired
    @Qualifier("GeneralScriptExecution")
    private ScriptExecution scriptExecution;

    /**
     * Receives the downloaded script logs through its output stream and the per-stage summary
     * lines. The alerter below gets the start messages, the errors and the warning alarms.
     */
    @Autowired
    @Qualifier("AlerterLogTruncation")
    private Alerter alerterExchange;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    private static final String EXCHANGE_RESOURCE_BASE_FOLDER = "scripting/exchange/";
    /**
     * Guest-side working folder. Every uploaded script and every log the scripts write lives under
     * it, so deleting this folder at the end of a stage removes all of them.
     */
    private static final String TRUNCATION_BASE_FOLDER = "c:\\acmevendor_exchange\\";
    private static final String PRETRUNCATE_SCRIPT = TRUNCATION_BASE_FOLDER + "pretruncate.ps1";
    private static final String PRETRUNCATE_BAT = TRUNCATION_BASE_FOLDER + "pretruncate.bat";
    private static final String PRETRUNCATE_LOG = TRUNCATION_BASE_FOLDER + "pretruncate.log";
    private static final String TRUNCATE_SCRIPT = TRUNCATION_BASE_FOLDER + "truncate.ps1";
    private static final String TRUNCATE_BAT = TRUNCATION_BASE_FOLDER + "truncate.bat";
    private static final String TRUNCATE_LOG = TRUNCATION_BASE_FOLDER + "truncate.log";
    private static final String TRUNCATE_ERROR = TRUNCATION_BASE_FOLDER + "truncate_error.log";
    private static final String CLEANUP_SCRIPT = TRUNCATION_BASE_FOLDER + "cleanup.ps1";
    private static final String CLEANUP_BAT = TRUNCATION_BASE_FOLDER + "cleanup.bat";
    private static final String CLEANUP_LOG = TRUNCATION_BASE_FOLDER + "cleanup.log";


    /**
     * Classpath locations of the files that are copied to the matching guest paths above.
     */
    private static final String PRETRUNCATE_BAT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "pretruncate.bat";
    private static final String PRETRUNCATE_SCRIPT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "pretruncate.ps1";
    private static final String TRUNCATE_BAT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "truncate.bat";
    private static final String TRUNCATE_SCRIPT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "truncate.ps1";
    private static final String CLEANUP_BAT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "cleanup.bat";
    private static final String CLEANUP_SCRIPT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "cleanup.ps1";


    /**
     * Resolved once, when the class is initialised, not on each call.
     */
    private static final String ACTION_NAME = Lang.get("services.job.scripting.exchange.title");
    /**
     * Marker looked for in the error text on exit code 8. The text after its first occurrence is
     * taken as the list of failed databases.
     */
    private static final String PARTICULAR_FAILURE = "Log truncation has failed for one or more databases: ";

    /**
     * Returns true only when the pre-truncation script succeeds. Any exception, including one from
     * init or createFolder, goes to processException and yields false, so callers see a failure as
     * a false result rather than a throw.
     */
    public boolean preTruncation(Identifiable vm, Identifiable credential, ProgressListener pl, JobObjectRunContext jobObjectRunContext) throws Exception {
        try {
            alerter.l7info("services.job.scripting.exchange.run.pre.truncation", vm.getName());
            scriptExecution.init(vm, jobObjectRunContext);
            scriptExecution.createFolder(vm, credential, TRUNCATION_BASE_FOLDER);
            return preTruncationAction(vm, credential, pl);
        } catch (Exception e) {
            scriptExecution.processException(vm, e, ACTION_NAME);
            return false;
        } finally {
            // Errors from folder removal are swallowed so they cannot replace the returned value.
            // Progress is set to 100 on every outcome.
            try {
                scriptExecution.deleteFolder(vm, credential, TRUNCATION_BASE_FOLDER);
            } catch (Exception ignored) {

            }
            pl.report(100);
        }
    }

    /**
     * Both files are uploaded, each through its own stream that is closed right after the upload,
     * before the batch file is started.
     */
    private boolean preTruncationAction(Identifiable vm, Identifiable credential, ProgressListener pl) throws Exception {

        try (InputStream batStream = StreamUtils.getResourceAsStream(PRETRUNCATE_BAT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, batStream, PRETRUNCATE_BAT);
        }
        try (InputStream scriptStream = StreamUtils.getResourceAsStream(PRETRUNCATE_SCRIPT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, scriptStream, PRETRUNCATE_SCRIPT);
        }

        // Execution of the main script
        Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, PRETRUNCATE_BAT, "", pl);

        // Starts at 0 and the catch swallows even Errors, so a failed download counts as an empty
        // log and therefore as a failure below.
        int logsLength = 0;
        try (OutputStream logStream = alerterExchange.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
            logsLength = scriptExecution.downloadFileToStream(vm, credential, PRETRUNCATE_LOG, logStream);
        } catch (Throwable ignored) {

        }
        alerterExchange.l7info("services.job.scripting.exchange.pretruncation", exitCode, logsLength);
        // Fails on a missing exit code, a non-zero code or an empty log; for example, code 0 with
        // 0 log bytes gives the free-space warning. The reason passed is empty, so code 1 reports
        // an empty reason and code 8 an empty database list.
        if (exitCode == null || exitCode != 0 || logsLength == 0) {
            processLogTruncationScriptExitCode(exitCode, vm, "", logsLength);
            return false;
        }
        return true;
    }

    /**
     * Same wrapper as preTruncation: init, folder creation, the action, exception handling into
     * false, then folder removal and progress 100 whatever the outcome.
     */
    public boolean truncate(Identifiable vm, Identifiable credential, ProgressListener progress, JobObjectRunContext jobObjectRunContext) throws Exception {
        try {
            alerter.l7info("services.job.scripting.exchange.run.truncation", vm.getName());
            scriptExecution.init(vm, jobObjectRunContext);
            scriptExecution.createFolder(vm, credential, TRUNCATION_BASE_FOLDER);
            return truncateAction(vm, credential, progress);
        } catch (Exception e) {
            scriptExecution.processException(vm, e, ACTION_NAME);
            return false;
        } finally {
            try {
                scriptExecution.deleteFolder(vm, credential, TRUNCATION_BASE_FOLDER);
            } catch (Exception ignored) {

            }
            progress.report(100);
        }
    }

    private boolean truncateAction(Identifiable vm, Identifiable credential, ProgressListener pl) throws Exception {

        // Upload the scripts to the vm
        String truncateScript = StreamUtils.readResourceAsString(TRUNCATE_SCRIPT_RESOURCE);
        String truncateBat = StreamUtils.readResourceAsString(TRUNCATE_BAT_RESOURCE);
        scriptExecution.uploadFile(vm, credential, truncateScript, TRUNCATE_SCRIPT);
        scriptExecution.uploadFile(vm, credential, truncateBat, TRUNCATE_BAT);
        // Execution of the main script
        Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, TRUNCATE_BAT, "", pl);
        // Download results
        int logsLength;
        // There is no catch here, so a failed log download propagates to truncate and is reported
        // through processException, not through an exit-code alarm.
        try (OutputStream os = alerterExchange.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
            logsLength = scriptExecution.downloadFileToStream(vm, credential, TRUNCATE_LOG, os);
        }
        alerterExchange.l7info("services.job.scripting.exchange.truncation", exitCode, logsLength);
        if (exitCode == null || exitCode != 0 || logsLength == 0) {
            String reason = "";
            // The error file supplies the reason text, including the database list used for code
            // 8. If it cannot be read, the reason stays empty and the alarm is still raised.
            try {
                reason = scriptExecution.downloadFile(vm, credential, TRUNCATE_ERROR);
            } catch (Exception ignored) {
            }
            processLogTruncationScriptExitCode(exitCode, vm, reason, logsLength);
            return false;
        }
        return true;
    }

    /**
     * Unlike the other stages, this calls neither init nor the progress listener, and it never
     * throws: an exception is passed to alerter.error.
     */
    public void cleanup(Identifiable vm, Identifiable credential, ProgressListener pl, boolean isStopped) {
        alerter.l7info("services.job.scripting.exchange.run.cleanup", vm.getName());
        try {
            cleanupAction(vm, credential, pl);
        } catch (Exception e) {
            alerter.error(e);
        } finally {
            try {
                // Runs even when cleanupAction throws, so the uploaded cleanup files and log are
                // removed in every case.
                scriptExecution.deleteFolder(vm, credential, TRUNCATION_BASE_FOLDER);
            } catch (Exception ignored) {

            }
        }
    }

    private boolean cleanupAction(Identifiable vm, Identifiable credential, ProgressListener pl) throws Exception {

        // Upload the scripts for the cleanup
        String cleanupScript = StreamUtils.readResourceAsString(CLEANUP_SCRIPT_RESOURCE);
        String cleanupBat = StreamUtils.readResourceAsString(CLEANUP_BAT_RESOURCE);
        // Folder creation failures are ignored, so the uploads are still attempted.
        try {
            scriptExecution.createFolder(vm, credential, TRUNCATION_BASE_FOLDER);
        } catch (Throwable ignored) {

        }
        scriptExecution.uploadFile(vm, credential, cleanupScript, CLEANUP_SCRIPT);
        scriptExecution.uploadFile(vm, credential, cleanupBat, CLEANUP_BAT);

        // Execute the cleanup script
        Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, CLEANUP_BAT, "", pl);

        // Starts at 0, and any download failure is swallowed; here the length only goes into the
        // summary line.
        int logsLength = 0;
        try (OutputStream logStream = alerterExchange.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
            logsLength = scriptExecution.downloadFileToStream(vm, credential, CLEANUP_LOG, logStream);
        } catch (Throwable ignored) {
        }
        alerterExchange.l7info("services.job.scripting.exchange.cleanup", exitCode, logsLength);
        // True only for exit code 0. Unlike the other stages, an empty log does not count as
        // failure.
        return exitCode != null && exitCode == 0;
    }

    /**
     * Turns a failing script result into one warning alarm. The event type and source depend on
     * the exit code, and most codes carry a localised reason text.
     */
    private void processLogTruncationScriptExitCode(Integer exitCode, Identifiable vm, String reason, int logSize) {
        String vmName = vm.getName();
        // A null code is treated as 0. With an empty log it gives the free-space warning; with a
        // non-empty log no alarm is raised.
        if (exitCode == null) {
            exitCode = 0;
        }
        // There is no default branch, so codes outside 0 to 11 raise no alarm at all.
        switch (exitCode) {
            case 0:
                if (logSize == 0) {
                    alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventError105(ACTION_NAME, vmName,
                            Lang.get("notification.error105.reason.free.space")));
                }
                break;
            // Codes 1 to 4 are raised under the JOB_EXECUTION source; every other code uses JOB.
            case 1:
                //Error reported by the script
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME, vmName, reason));
                break;
            case 2:
                //Circular logging
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.circular")));
                break;
            case 3:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError109(ACTION_NAME, vmName));
                break;
            case 4:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.exchange")));
                break;
            case 5:
                //No free space
                alerter.alarmWarning(EventConstants.SOURCE.JOB,
                        new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.free.space")));
                break;
            case 6:
                //Not found
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventError105(ACTION_NAME, vmName,
                        Lang.get("notification.error105.reason.not.found")));
                break;
            case 7:
                //Script failure
                alerter.alarmWarning(EventConstants.SOURCE.JOB,
                        new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.script.failure")));
                break;
            case 8:
                //Particular database failure
                String databaseList = "";
                // Example: for the reason "x Log truncation has failed for one or more databases:
                // DB1, DB2 ", the substring after the marker, once trimmed, gives "DB1, DB2".
                // Without the marker the list stays empty.
                if (reason.contains(PARTICULAR_FAILURE)) {
                    databaseList = reason.substring(reason.indexOf(PARTICULAR_FAILURE) + PARTICULAR_FAILURE.length());
                }
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventError104(ACTION_NAME, vmName,
                        Lang.get("notification.error104.reason.failure", databaseList.trim())));
                break;
            // Codes 8 and 9 use EventError104, code 3 uses EventError109 and code 10 uses
            // EventError110; the rest use EventError105.
            case 9:
                //Circular logging
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventError104(ACTION_NAME, vmName,
                        Lang.get("notification.error104.reason.circular")));
                break;
            case 10:
                //PowerShell problem
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventError110(ACTION_NAME, vmName,
                        Lang.get("notification.error110.reason.powershell")));
                break;
            case 11:
                //Unsupported Exchange version
                alerter.alarmWarning(EventConstants.SOURCE.JOB,
                        new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.not.supported.version")));
                break;
        }
    }
}
