/*
 * Call uploadInstallRunner once for a folder, then runScript for each script, then
 * deleteInstallRunner to clear the folder. runScript first clears the result files of an earlier
 * run and replaces a service named after the product, then starts it. It then polls the exit code
 * file until it appears or the time runs out, reads the output file, and always deletes the
 * service again. Runs for the same product on one host share that service name, and runs in one
 * folder share the result files, so such runs must not overlap.
 */
package com.company.product.services.deploy.windows.runner;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

import org.slf4j.Logger;

/**
 * Runs scripts on a Windows host that is reached over SMB only. The install runner, a batch file
 * uploaded to a folder of the host, runs the script and writes the script's output and exit code
 * beside itself; a temporary service of the host's service control manager starts the runner, so
 * the script runs as LocalSystem. The service's command detaches the runner, so it goes on after
 * the service control manager gives up on the command, which is no service; the exit code file
 * tells when the script has ended.
 */
public class InstallRunnerService {

    /**
     * The runner's batch text writes its results beside itself under these names, and the Java
     * side reads and deletes them under the same names.
     */
    static final String RUNNER_SCRIPT = "install_runner.bat";
    static final String OUTPUT_FILE = "install_runner.log";
    static final String EXIT_CODE_FILE = "install_runner.exitcode";

    /**
     * Runs the script given as its first argument. The exit code is written to a temporary file
     * first and then moved into place, so that it is never read half written; the redirection comes
     * first, so that an exit code of one digit is not taken for a stream number.
     */
    static final String RUNNER_CONTENT = "@echo off\r\n"
            + "call %1 > \"%~dp0" + OUTPUT_FILE + "\" 2>&1\r\n"
            + "> \"%~dp0" + EXIT_CODE_FILE + ".tmp\" echo %ERRORLEVEL%\r\n"
            + "move /Y \"%~dp0" + EXIT_CODE_FILE + ".tmp\" \"%~dp0" + EXIT_CODE_FILE + "\" > nul\r\n";

    /**
     * How long a script may run when the request gives no time, in milliseconds.
     */
    static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;
    /**
     * Two seconds between checks of the exit code file, so the end of a run is noticed about that
     * long after it happens at most, plus the time of one check.
     */
    private static final long POLL_INTERVAL = 2000L;
    private static final int SERVICE_CALL_TIMEOUT = 30000;

    private final Logger logger;
    /**
     * dumpLogger takes the details, namely the script output and start errors; logger takes the
     * steps of each run.
     */
    private final Logger dumpLogger;
    private final SmbDeploymentService deploymentService;
    private final WindowsServiceControl serviceControl;

    public InstallRunnerService(Logger logger, Logger dumpLogger, SmbDeploymentService deploymentService, WindowsServiceControl serviceControl) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.deploymentService = deploymentService;
        this.serviceControl = serviceControl;
    }

    /**
     * Uploads the install runner into the SMB folder.
     */
    public void uploadInstallRunner(HostInfo hostInfo, String smbFolder, StopListener stopListener) throws SmbDeploymentServiceException {
        // The runner is written from the string constant, so no local file is needed. folder adds
        // the trailing slash before the name.
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, folder(smbFolder) + RUNNER_SCRIPT, RUNNER_CONTENT, stopListener));
    }

    /**
     * Removes the install runner and what it wrote from the SMB folder.
     */
    public void deleteInstallRunner(HostInfo hostInfo, String smbFolder) throws SmbDeploymentServiceException {
        String folder = folder(smbFolder);
        // deleteFolder is used for the files as well. The .tmp file is listed because a run cut
        // short between the echo and the move leaves it behind.
        for (String name : new String[]{RUNNER_SCRIPT, OUTPUT_FILE, EXIT_CODE_FILE, EXIT_CODE_FILE + ".tmp"}) {
            deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, folder + name));
        }
    }

    /**
     * Runs the script through the install runner uploaded to the request's folder, and waits until
     * it ends or its time runs out. The result is SUCCESS with the script's exit code once it
     * ended, TIMEOUT when it did not end in time, and FAIL when the runner could not be started.
     */
    public RunScriptResponse runScript(RunScriptRequest request) throws SmbDeploymentServiceException {
        HostInfo hostInfo = request.getHostInfo();
        String folder = folder(request.getTargetPath());
        // The service runs on the host, so its command needs the folder as a local Windows path
        // rather than the SMB path. The added backslash makes the runner's name land inside the
        // folder instead of being glued to the folder's last name.
        String localFolder = SmbUtils.toLocalPath(SmbUtils.parse(folder));
        if (!localFolder.endsWith("\\")) {
            localFolder += "\\";
        }
        String serviceName = toServiceName(request.getProductName());
        // A timeout of 0 or less means the ten-minute default.
        int timeout = request.getTimeout() > 0 ? request.getTimeout() : DEFAULT_TIMEOUT;

        // Whatever an earlier run left would be taken for this run's result.
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, folder + EXIT_CODE_FILE));
        // Without this, a run that writes no output would return the previous run's log.
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, folder + OUTPUT_FILE));

        // The outer cmd uses start /B to launch a second cmd that runs the runner, and returns at
        // once, so the script goes on after the service's own command ends. The empty "" is the
        // title that start takes as its first quoted argument. The doubled outer quotes are needed
        // because cmd /C drops the first and last quote of such a line, which leaves the runner
        // path and the script name each in their own quotes; the script name reaches the runner as
        // %1.
        String command = "%COMSPEC% /Q /C start \"\" /B %COMSPEC% /Q /C \"\"" + localFolder + RUNNER_SCRIPT + "\" \""
                + request.getScriptName() + "\"\"";
        // Set only when startService throws. It later tells a run that never began apart from one
        // that ran too long.
        String startFailure = null;
        try {
            // A service left by a run that was cut short is replaced.
            serviceControl.deleteService(new DeleteServiceRequest(hostInfo, serviceName, false));
            // A demand-start service runs only when startService asks for it.
            serviceControl.createService(new CreateServiceRequest(hostInfo, serviceName, serviceName, command,
                    CreateServiceRequest.START_TYPE.DEMAND, null, null, SERVICE_CALL_TIMEOUT));
            logger.info("Running {} on {}", request.getScriptName(), hostInfo.getHost()); //no_translate
            try {
                serviceControl.startService(new StartServiceRequest(hostInfo, serviceName));
            } catch (SmbDeploymentServiceException e) {
                // The runner's command is no service, so the service control manager reports that
                // it did not start even when the command runs; the exit code file tells.
                startFailure = e.getMessage();
                dumpLogger.debug("The runner service on {} reported: {}", hostInfo.getHost(), startFailure); //no_translate
            }

            // The wait runs even when the start reported a failure, because the script may still
            // be running.
            Long exitCode = waitForExitCode(hostInfo, folder, timeout);
            // The output is read after the wait on every path, so a run that timed out still
            // returns what it wrote so far.
            String output = readOutput(hostInfo, folder);
            if (output != null) {
                dumpLogger.info("Output of {} on {}:\n{}", request.getScriptName(), hostInfo.getHost(), output); //no_translate
            }
            // Any exit code, zero or not, gives SUCCESS; the caller judges the script by
            // scriptExitCode.
            if (exitCode != null) {
                logger.info("{} on {} ended with exit code {}", request.getScriptName(), hostInfo.getHost(), exitCode); //no_translate
                return new RunScriptResponse(new ExitCodeInfo(ExitCodeInfo.RESULT.SUCCESS, exitCode, ""), output);
            }
            // The seconds come from integer division: 90500 ms gives 90 seconds.
            String reason = "The script " + request.getScriptName() + " did not end within " + timeout / 1000 + " seconds" //no_translate
                    + (startFailure != null ? " (" + startFailure + ")" : ""); //no_translate
            logger.warn(reason);
            // FAIL needs both a start error and no output file. If output was read, the runner did
            // start, so a missing exit code means TIMEOUT. -1 stands in the exit code field when
            // there is no exit code.
            return new RunScriptResponse(new ExitCodeInfo(startFailure != null && output == null
                    ? ExitCodeInfo.RESULT.FAIL : ExitCodeInfo.RESULT.TIMEOUT, -1L, reason), output);
        } catch (InterruptedException e) {
            // Catching the exception cleared the thread's interrupt flag, so it is set again for
            // callers to see.
            Thread.currentThread().interrupt();
            throw new SmbDeploymentServiceException("Interrupted while running " + request.getScriptName(), e); //no_translate
        } finally {
            try {
                // Runs on every path, also after an exception. A failed delete is only logged, so
                // it does not replace the result or the exception already under way; the next run
                // replaces a leftover service anyway.
                serviceControl.deleteService(new DeleteServiceRequest(hostInfo, serviceName, false));
            } catch (SmbDeploymentServiceException e) {
                logger.warn("Cannot delete the runner service {} on {}: {}", serviceName, hostInfo.getHost(), e.getMessage()); //no_translate
            }
        }
    }

    /**
     * The script's exit code once the runner has written it; null when the time ran out.
     */
    private Long waitForExitCode(HostInfo hostInfo, String folder, int timeout) throws SmbDeploymentServiceException, InterruptedException {
        // The file is checked before the deadline test, so every wait checks at least once. The
        // last check can come up to one poll interval after the deadline. With 5000 ms, checks run
        // at about 0, 2, 4 and 6 seconds, and the check at 6 seconds is the last one before null
        // is returned.
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            if (deploymentService.checkFile(new CheckFileRequest(hostInfo, folder + EXIT_CODE_FILE))) {
                String content = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, folder + EXIT_CODE_FILE))[0];
                // A null content counts as no exit code yet, and the loop polls again.
                if (content != null) {
                    try {
                        // Trimming removes the line break that echo adds: "3\r\n" gives 3. The
                        // runner moves the finished file into place, so text that is no number is
                        // treated as an error and not as a half-written file.
                        return Long.valueOf(content.trim());
                    } catch (NumberFormatException e) {
                        throw new SmbDeploymentServiceException("The install runner wrote no exit code: " + content); //no_translate
                    }
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                return null;
            }
            Thread.sleep(POLL_INTERVAL);
        }
    }

    private String readOutput(HostInfo hostInfo, String folder) {
        try {
            // The first element of the download is the file's text. A failed download gives null
            // instead of failing the run.
            return deploymentService.downloadFile(new DownloadFileRequest(hostInfo, folder + OUTPUT_FILE))[0];
        } catch (SmbDeploymentServiceException e) {
            dumpLogger.debug("Cannot read the runner's output on {}: {}", hostInfo.getHost(), e.getMessage()); //no_translate
            return null;
        }
    }

    static String folder(String smbFolder) {
        // "share/dir" becomes "share/dir/", and a folder that already ends in a slash is kept, so
        // file names can be appended directly.
        return smbFolder.endsWith("/") ? smbFolder : smbFolder + "/";
    }

    /**
     * The runner's service is named after the product, in letters and digits only.
     */
    static String toServiceName(String productName) {
        // "My-Product 2" gives "MyProduct2InstallRunner", and null gives "InstallRunner". Product
        // names that differ only in removed characters share one service.
        String name = productName == null ? "" : productName.replaceAll("[^A-Za-z0-9]", "");
        return name + "InstallRunner";
    }
}
