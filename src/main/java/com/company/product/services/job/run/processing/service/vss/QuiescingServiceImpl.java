/*
 * Quiesces a Windows host through VSS batch scripts driven over SMB and the Windows agent. freeze
 * copies the scripts bundled under scripting/vss/ into a folder on the host's C$ share, runs
 * prefreeze.bat and createscript.bat synchronously, then starts freeze.bat on a background thread
 * and blocks until its output says the snapshot can start. unFreeze retries unfreeze.bat, runs
 * postthaw.bat only if prefreeze.bat succeeded, and then cleanup signals stop and deletes the
 * folder. init must set hostInfo and setJobStopListener must be called before freeze, and
 * preFreezeRun carries state from freeze to the later unFreeze on the same instance.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.factory.services.vss.QuiescingServiceException;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so hostInfo, the stop listener and
 * preFreezeRun belong to one freeze/unfreeze pair.
 */
@Component("QuiescingService")
@Scope("prototype")
public class QuiescingServiceImpl implements QuiescingService {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    /**
     * Built directly rather than injected, so each instance owns its own deployment service.
     */
    private final SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();
    /**
     * Set by init from the AgentHolder action state; it stays null if no holder was stored, and
     * every SMB path and agent call depends on it.
     */
    private HostInfo hostInfo;
    private JobStopListener jobStopListener;

    /**
     * True only when prefreeze.bat exited OK; doUnFreeze runs postthaw.bat only in that case, so
     * an accepted SCRIPT_NOT_FOUND exit skips it.
     */
    private boolean preFreezeRun;
    /**
     * cleanup creates this empty file in the VSS folder and waits two seconds before deleting the
     * folder.
     */
    private static final String STOP_SIGNAL = "stop.signal";
    private static final String SMB_VSS_BASE_FOLDER_TEMPLATE = "smb://{0}/C$/nakivo_vss/";
    private static final String VSS_BASE_FOLDER = "c:/nakivo_vss/";
    private static final String CREATE_VSS_SCRIPT = "c:/nakivo_vss/createscript.bat";
    private static final String PRE_FREEZE_PATH = "c:/nakivo_vss/prefreeze.bat";
    private static final String POST_THAW_PATH = "c:/nakivo_vss/postthaw.bat";
    private static final String FREEZE_PATH = "c:/nakivo_vss/freeze.bat";
    private static final String UNFREEZE_PATH = "c:/nakivo_vss/unfreeze.bat";
    private static final String VSS_RESOURCE_BASE_FOLDER = "scripting/vss/";
    /**
     * Uploaded in this order by freeze; each name is both the bundled resource name under
     * VSS_RESOURCE_BASE_FOLDER and the file name in the host folder.
     */
    private final String[] VSS_SCRIPTS = {"freeze.bat", "freeze.ps1", "startsnapshot.bat", "unfreeze.bat", "wait.bat", "wait.ps1",
            "prefreeze.bat", "postthaw.bat", "createscript.ps1", "createscript.bat"};

    /**
     * waitForSnapshot stops reading freeze.bat output at the first line containing either this
     * marker or EXIT.
     */
    private static final String START_SNAPSHOT = "Start snapshot";
    private static final String EXIT = "exit";
    /**
     * Exit code that preFreeze and postThaw accept alongside an OK response.
     */
    private static final int SCRIPT_NOT_FOUND = 13;
    /**
     * unFreeze makes up to MAX_RETRY_COUNT + 1 = 6 attempts with RETRY_DELAY milliseconds between
     * them, so at most 5 minutes of waiting.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final int RETRY_DELAY = 60_000;

    /**
     * Freeze the windows machine.
     *
     * @param credential not used
     */
    @Override
    public void freeze(final Credential credential) throws QuiescingServiceException {
        alerter.l7info("services.quiescing.freeze.started");
        final String vssSmbBaseFolder = getSmbVssBaseFolder();
        try {
            // The folder must exist before the uploads below write into it.
            deploymentService.createFolder(new CreateFolderRequest(hostInfo, vssSmbBaseFolder));

            for (final String fileName : VSS_SCRIPTS) {
                // Checked before each upload, so a stop request leaves the remaining scripts
                // unuploaded.
                if (isStopped()) break;

                final String path = vssSmbBaseFolder + fileName;
                // try-with-resources closes each bundled resource stream once its upload finishes.
                try (final InputStream inputStream = StreamUtils.getResourceAsStream(VSS_RESOURCE_BASE_FOLDER + fileName)) {
                    deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
                }
            }
            // Any prefreeze exit other than OK or SCRIPT_NOT_FOUND aborts here; the catch below
            // then runs cleanup.
            if (!preFreeze()) throw new QuiescingServiceException(Lang.get("services.quiescing.failure.prefreeze"));
            if (!createScript()) {
                throw new QuiescingServiceException(Lang.get("services.quiescing.failure.general"));
            }

            // freeze.bat runs on its own thread while this thread reads its piped output; freeze
            // returns once a line contains START_SNAPSHOT or EXIT.
            InputStream stream = runCommandAsync(FREEZE_PATH);
            waitForSnapshot(stream);
        } catch (final Throwable t) {
            alerter.error(t);
            cleanup();
            throw new QuiescingServiceException(t);
        }
    }

    /**
     * Repeats signal-then-delete until it succeeds; the post-increment test retryCount++ < 3
     * passes for 0, 1 and 2, giving at most 4 attempts with a 15 second pause after each failure.
     */
    private void cleanup() {
        boolean failed = true;
        int retryCount = 0;

        do {
            try {
                final String vssSmbBaseFolder = getSmbVssBaseFolder();

                final String smbPath = vssSmbBaseFolder + STOP_SIGNAL;
                deploymentService.createEmptyFile(new CreateFileRequest(hostInfo, smbPath));
                // The two-second pause separates creating the stop signal from deleting the folder
                // that holds it.
                Thread.sleep(2000);
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, getSmbVssBaseFolder()));

                failed = false;
                alerter.l7info("services.quiescing.cleanup");
            } catch (final Throwable t) {
                alerter.error(t);
                try {
                    Thread.sleep(15_000);
                } catch (InterruptedException e) {
                    alerter.error(e);
                }
            }
        } while (failed && retryCount++ < 3);
    }

    private boolean isStopped() {
        return jobStopListener.isStopped();
    }

    /**
     * Unfreeze the windows machine.
     *
     * @param credential not used
     */
    @Override
    public void unFreeze(final Credential credential) {
        int retryCount = 0;
        boolean success;
        alerter.l7info("services.quiescing.unfreeze.started");
        do {
            // The first attempt has retryCount 0 and is logged only by the start message above.
            if (retryCount > 0) {
                alerter.l7info("services.quiescing.unfreeze.retry", retryCount);
            }
            success = doUnFreeze();
            if (success) break;
            // Breaking on the last attempt avoids a final 60 second sleep: with retryCount 5 a
            // failure exits here instead of sleeping and then failing the while test at 6.
            if (retryCount == MAX_RETRY_COUNT) break;
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes any later Thread.sleep throw at once, so
                // remaining retries then run without delay.
                Thread.currentThread().interrupt();
            }
        } while (++retryCount <= MAX_RETRY_COUNT);

        if (!success) {
            alerter.l7info("services.quiescing.unfreeze.failed");
        }

        // Runs whether or not unfreeze succeeded, so the host folder is removed in both cases.
        cleanup();
    }

    /**
     * Initialize the service.
     *
     * @param context the execution context that contains information about current job step
     */
    public void init(final JobObjectRunContext context) {
        // With no AgentHolder in the action state hostInfo keeps its previous value, null on a
        // fresh instance.
        final AgentHolder holder = context.getActionState(AgentHolder.class);

        if (holder != null) this.hostInfo = holder.getHostInfo();
    }

    /**
     * Initialize the service.
     *
     * @param context the execution context that contains information about current job step
     */
    public void init(final RunSiteRecoveryActionItemContext context) {
        // Same as the JobObjectRunContext overload, reading the holder from a site recovery action
        // item context.
        final AgentHolder holder = context.getActionState(AgentHolder.class);

        if (holder != null) this.hostInfo = holder.getHostInfo();
    }

    /**
     * Runs createscript.bat synchronously; a non-OK exit returns false, which freeze turns into a
     * general failure, while agent errors are wrapped and thrown.
     */
    private boolean createScript() throws QuiescingServiceException {
        try {
            final ExecuteCommandResponse response = runCommandSync(CREATE_VSS_SCRIPT);
            alerter.l7info("services.quiescing.createscript.executed");
            return response.isOk();
        } catch (final Exception e) {
            throw new QuiescingServiceException(e);
        }
    }


    /**
     * The result reflects only unfreeze.bat; postThaw's return value is ignored, but an exception
     * from it is logged and makes this attempt return false.
     */
    private boolean doUnFreeze() {
        try {
            final ExecuteCommandResponse response = runCommandSync(UNFREEZE_PATH);
            Thread.sleep(2000);
            if (preFreezeRun) {
                postThaw();
            }

            return response.isOk();
        } catch (final Exception e) {
            alerter.error(e);
        }
        return false;
    }

    private boolean preFreeze() throws QuiescingServiceException {
        try {
            final ExecuteCommandResponse response = runCommandSync(PRE_FREEZE_PATH);
            alerter.l7info("services.quiescing.prefreeze.executed");
            // preFreezeRun records a strict OK, while the return value also accepts
            // SCRIPT_NOT_FOUND, so exit 13 lets freeze continue but later skips postthaw.bat.
            preFreezeRun = response.isOk();
            return response.isOk() || response.getExitCode() == SCRIPT_NOT_FOUND;
        } catch (final Exception e) {
            throw new QuiescingServiceException(e);
        }
    }

    private boolean postThaw() throws QuiescingServiceException {
        try {
            final ExecuteCommandResponse response = runCommandSync(POST_THAW_PATH);
            alerter.l7info("services.quiescing.postthaw.executed");
            // Same acceptance rule as preFreeze, so exit SCRIPT_NOT_FOUND counts as success.
            return response.isOk() || response.getExitCode() == SCRIPT_NOT_FOUND;
        } catch (final Exception e) {
            throw new QuiescingServiceException(e);
        }
    }

    /**
     * Blocking agent call on hostInfo; the path is logged first so failures can be matched to a
     * script.
     */
    private ExecuteCommandResponse runCommandSync(final String scriptPath) throws Exception {
        alerter.l7info("services.quiescing.execute", scriptPath);
        return windowsAgentService.runCommand(hostInfo, scriptPath);
    }

    /**
     * The agent writes the script's output into the pipe from a new thread and the caller reads
     * the returned end; a pipe buffer that fills blocks the writer until the reader drains it.
     */
    private InputStream runCommandAsync(final String scriptPath) throws Exception {
        alerter.l7info("services.quiescing.execute", scriptPath);
        final PipedInputStream inputStream = new PipedInputStream();
        final PipedOutputStream outputStream = new PipedOutputStream(inputStream);

        final AgentExecuteCommandRequest request = new AgentExecuteCommandRequest().setHostInfo(hostInfo)
                .setScriptPath(scriptPath).setOutputStream(outputStream).setStopListener(null).setTimeout(null);

        final Runnable runnable = () -> {
            try {
                windowsAgentService.runCommand(request);
            } catch (final AgentServiceException e) {
                alerter.error(e);
            }
        };

        final Thread thread = new Thread(runnable);
        thread.start();
        return inputStream;
    }

    private boolean waitForSnapshot(final InputStream stream) throws QuiescingServiceException {
        try {
            // The reader is not closed itself; the finally block closes the underlying pipe.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;

            do {
                line = reader.readLine();

                // Non-empty output lines go to the dump alerter rather than the job alerter.
                if ((line != null) && !line.isEmpty()) {
                    alerterDump.l7info("services.quiescing.freeze.output", line);
                }

                // End of stream before either marker means freeze.bat stopped early, which is
                // treated as a general failure.
                if (line == null) {
                    throw new QuiescingServiceException(Lang.get("services.quiescing.failure.general"));
                }
            } while (!line.contains(START_SNAPSHOT) && !line.contains(EXIT));
            return true;
        } catch (final IOException e) {
            throw new QuiescingServiceException(e);
        } finally {
            // The pipe's read end is closed on every path, after the marker is found or after a
            // failure.
            try {
                stream.close();
            } catch (final IOException ignored) {
            }
        }
    }

    private String getSmbVssBaseFolder() {
        // Needs hostInfo set by init; both freeze and cleanup build paths from this value.
        return MessageFormat.format(SMB_VSS_BASE_FOLDER_TEMPLATE, hostInfo.getHost());
    }

    /**
     * Sets the job stop listener
     *
     * @param jobStopListener the instance
     */
    @Override
    public void setJobStopListener(final JobStopListener jobStopListener) {
        // Must be called before freeze, whose upload loop reads this listener through isStopped.
        this.jobStopListener = jobStopListener;
    }
}
