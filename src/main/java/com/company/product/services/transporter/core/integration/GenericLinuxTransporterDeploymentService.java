/*
 * Upgrades the agent or transporter software on a remote Linux host by uploading an installer
 * package, its dependencies and an update shell script, then running the script and checking the
 * outcome. upgrade sets progress and calls deployTransporterByTransporter. That method asks the
 * host for its working directory to choose the target folder, fetches the installer from package
 * storage and passes the request to deploy, which hands it to deployLinuxInstaller. Each remote
 * step goes through transporterDiscoveryService with a password-type credential that has no
 * username or password. The host's isVmAgent flag selects the package type and the update script,
 * and decides whether success is read from an exit-code file or from a version file.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenericLinuxTransporterDeploymentService extends AbstractTransporterDeploymentService {

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    protected TransporterService transporterService;

    private static final String AUTO_UPDATE_FOLDER = "scripting/autoupdate/";
    private static final String TRANSPORTER_UPDATE_SCRIPT = "transporter.sh";
    private static final String TRANSPORTER_UPDATE_SCRIPT_PATH = AUTO_UPDATE_FOLDER + TRANSPORTER_UPDATE_SCRIPT;
    /**
     * Group 1 captures everything up to and including the last slash before the final path
     * segment, with trailing slashes allowed: "/opt/acmevault/transporter/" yields
     * "/opt/acmevault/". Input that has no slash before a non-slash segment, such as "/" or
     * "transporter", does not match.
     */
    private static final Pattern TARGET_PATH_PATTERN = Pattern.compile("(.*\\/)[^/]+\\/*$");

    private static final String AGENT_UPDATE_SCRIPT = "agentupdater.sh";
    private static final String AGENT_UPDATE_SCRIPT_PATH = AUTO_UPDATE_FOLDER + AGENT_UPDATE_SCRIPT;

    /**
     * The agent installer's exit code is read from this file by getAgentExitCode, and the file is
     * deleted by AGENT_UPDATE_CLEAN_UP.
     */
    private static final String NKV_INSTALL_EXIT_CODE_PATH = "/tmp/nkv-install-exitcode";

    /**
     * Each test-and-remove pair is joined with ";" rather than "&&", so an absent file only ends
     * its own step and the later removals still run.
     */
    private static final String AGENT_UPDATE_CLEAN_UP =
        "[ -f /etc/systemd/system/agent-updsvc.service ] && rm -rf /etc/systemd/system/agent-updsvc.service; "  +
        "[ -f /etc/init/agent-updsvc.conf ] && rm -rf /etc/init/agent-updsvc.conf; " +
        "[ -f /etc/init.d/agent-updsvc ] && rm -rf /etc/init.d/agent-updsvc; " +
        "[ -f " + NKV_INSTALL_EXIT_CODE_PATH + " ] && rm -rf " + NKV_INSTALL_EXIT_CODE_PATH;

    /**
     * Progress goes to 10 before the deployment and to 100 after it. Any Throwable, including a
     * stop request raised through the progress listener, is logged against the host and rethrown
     * wrapped in GenericTransporterDeploymentServiceException.
     */
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws GenericTransporterDeploymentServiceException {
        TransporterHost transporterHost = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(transporterHost), "services.transporter.upgrade.start", transporterHost.getName());

            transporterHostService.setProgress(transporterHost, 10);

            // The listener is narrowed to the 15–95 range, so the 0–100 reports made inside the
            // deployment map into that part of the overall bar.
            DeployTransporterResponse response = deployTransporterByTransporter(transporterHost, request.getProgressListener().withSpan(15, 95));
            transporterHostService.setProgress(transporterHost, 100);

            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(transporterHost), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost transporterHost) {
        return null;
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost transporterHost) {
        return null;
    }

    /**
     * Works out where the software lives on the host, builds the package options, deploys them and
     * maps the package result onto a transporter result. Every failure, including the
     * unsupported-result case, leaves this method wrapped in
     * GenericTransporterDeploymentServiceException.
     */
    private DeployTransporterResponse deployTransporterByTransporter(TransporterHost transporterHost, ProgressListener progress) throws GenericTransporterDeploymentServiceException {
        try {

            // The same credential shape, with a null username and a null password, is built again
            // in deployLinuxInstaller and in cleanUploadFiles.
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);

            String targetFolder;
            try(OutputStream result = new ByteArrayOutputStream()) {
                // Runs "pwd" on the host, and its output becomes the install target folder. A
                // failed command stops the upgrade with the remote exit code.
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", "pwd" }, result, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                if (response.isFailed()) {
                    throw new PackageDeploymentServiceException(Lang.get("services.transporter.upgrade.remote.failed", response.getExitCode()), response.getExitCode());
                }

                // When "pwd" prints nothing, the folder falls back to /opt/acmevault/agent for an
                // agent and to /opt/acmevault/transporter otherwise. Other output is trimmed to
                // drop the trailing newline.
                targetFolder = result.toString().isEmpty() ? ("/opt/acmevault/" + (transporterHost.isVmAgent() ? "agent" : "transporter")) : result.toString().trim();
            }

            // Asks for the Linux x86_64 installer of the agent or transporter package. The
            // download flag depends on OsUtils checks of the local system, and agents and
            // transporters use different checks.
            GetPackageRequest packageRequest = new GetPackageRequest()
                    .setPackageType(transporterHost.isVmAgent() ? PackageStorageConstants.PACKAGE_TYPE.AGENT : PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                    .setDownload(transporterHost.isVmAgent() ? (OsUtils.isNetGear() || OsUtils.isSynology()) : OsUtils.isSynology());

            GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

            // Each dependency is rebuilt with the same file and success condition, with the third
            // constructor argument set to true.
            List<Dependency> dependencies = packageResponse.getDependencies().stream().map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true)).collect(Collectors.toList());

            ProductVersion productVersion = VersionService.getProductVersion();
            TransporterPackageOptions options = new TransporterPackageOptions()
                    .setPackageFile(packageResponse.getPackageFile())
                    .setDependencies(dependencies)
                    .setCompanyFull(productVersion.getCompanyFull())
                    .setProductName(productVersion.getProductName());

            // A stop request is checked here, before the package options are handed to the
            // deployment and any upload begins.
            progress.assertNotStopped();

            // The temp folder is a "tmp" sibling of the target. For example,
            // "/opt/acmevault/transporter" has parent "/opt/acmevault/", which gives
            // "/opt/acmevault/tmp".
            String tempFolder = getParentPath(targetFolder) + "tmp";

            // The deployment's own progress is narrowed again to 10–90 of the span this method
            // received.
            DeployPackageRequest deployRequest = new DeployPackageRequest()
                    .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                    .setTargetFolder(targetFolder)
                    .setTempFolder(tempFolder)
                    .setProgressListener(progress.withSpan(10, 90))
                    .setForce(false)
                    .setUpdate(true)
                    .setOptions(options);

            DeployPackageResponse deployResponse = deploy(deployRequest, transporterHost);

            // A FAILURE result becomes an exception that carries the installer's exit code, so
            // upgrade logs it as a failure.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {

                int exitCode = deployResponse.getExitCode();

                throw new PackageDeploymentServiceException(Lang.get("services.transporter.upgrade.remote.failed", exitCode), exitCode);
            }

            // After a fresh install the method waits ten seconds before returning, and only in the
            // DEPLOYED case.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
                Utils.sleepPeacefully(10_000L);
            }

            DeployTransporterResponse.RESULT deployResult;
            switch (deployResponse.getResult()) {
                case DEPLOYED:
                    deployResult = DeployTransporterResponse.RESULT.DEPLOYED;
                    break;
                case ALREADY_EXIST:
                    deployResult = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                    break;
                // Any result other than DEPLOYED or ALREADY_EXIST reaching this switch fails the
                // deployment.
                default:
                    throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
            }

            return new DeployTransporterResponse(deployResult, deployResponse.getKey(), deployResponse.getFingerprint());
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Public entry point that uses only the request's target folder, temp folder, options and
     * progress listener; the force and update flags are not read here. Any exception, including
     * the unsupported-target one, is wrapped once more.
     */
    public DeployPackageResponse deploy(DeployPackageRequest request, TransporterHost transporterHost) throws GenericTransporterDeploymentServiceException {
        try {
            String targetFolder = request.getTargetFolder();

            // The temp folder must end in "/", because later commands join it directly to file
            // names.
            String tempFolder = addTrailingSlash(request.getTempFolder());

            // All three transporter target kinds share the same Linux installer path.
            switch (request.getTarget()) {
                case TRANSPORTER:
                case AWS_TRANSPORTER:
                case PHYSICAL_TRANSPORTER:
                    return deployLinuxInstaller(targetFolder, tempFolder, request.getOptions(), transporterHost, request.getProgressListener());
                default:
                    throw new GenericTransporterDeploymentServiceException("target type is not supported: " + request.getTarget());
            }
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Removes leftovers, uploads the installer, its dependencies and the update script, then runs
     * the script from the temp folder. Success is taken from the script's exit status or, if that
     * fails, by polling the host. The finally block always removes the uploaded files again and
     * reports progress 100.
     */
    private DeployPackageResponse deployLinuxInstaller(String targetFolder, String tempFolder, PackageOptions options, TransporterHost transporterHost, ProgressListener progress) throws GenericTransporterDeploymentServiceException {
        // The cast sits outside the try, so options of another type raise ClassCastException
        // unwrapped, and the finally cleanup does not run.
        TransporterPackageOptions packageOptions = (TransporterPackageOptions) options;
        try {
            File packageFile = packageOptions.getPackageFile();
            String fileName = packageFile.getName();

            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);
            // Removes files from an earlier attempt before uploading. The same call in the finally
            // block removes this run's files.
            cleanUploadFiles(tempFolder, packageOptions, transporterHost);

            {
                DateTime now = DatetimeUtils.getCurrentDatetime();
                long packageSize = packageFile.length();
                alerter.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer", fileName, RenderingUtils.prettyBytes(packageSize)));
                try(InputStream inputStream = Files.newInputStream(packageFile.toPath())) {
                    transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, fileName, null);

                    int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
                    // The transfer rate divides the size by the elapsed seconds, with zero counted
                    // as one. A 50 MB upload finished within one second is reported as 50 MB/s.
                    alerter.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer.done", fileName, secondsSpent, RenderingUtils.prettyBytes(packageSize / (secondsSpent == 0 ? 1 : secondsSpent))));
                }
            }

            for (Dependency dependency : packageOptions.getDependencies()) {
                DateTime now = DatetimeUtils.getCurrentDatetime();
                try(InputStream inputStream = Files.newInputStream(dependency.getFile().toPath())) {
                    transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, dependency.getFile().getName(), null);

                    int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
                    alerter.info(LangRemoteDeploy.get("service.package.ssh.uploading.dependency.done", dependency.getFile().getName(), secondsSpent, RenderingUtils.prettyBytes(dependency.getFile().length() / (secondsSpent == 0 ? 1 : secondsSpent))));
                }
            }

            // The update script matching the host kind is read from the bundled resources and
            // uploaded under its bare file name.
            try(InputStream updateScriptStream = StreamUtils.getResourceAsStream(transporterHost.isVmAgent() ? AGENT_UPDATE_SCRIPT_PATH :  TRANSPORTER_UPDATE_SCRIPT_PATH)){
                transporterDiscoveryService.uploadFile(transporterHost, credential, updateScriptStream, transporterHost.isVmAgent() ? AGENT_UPDATE_SCRIPT : TRANSPORTER_UPDATE_SCRIPT, null);
            }

            progress.assertNotStopped().report(80);

            String updateScript = transporterHost.isVmAgent() ? AGENT_UPDATE_SCRIPT : TRANSPORTER_UPDATE_SCRIPT;
            String updateScriptPath = tempFolder + updateScript;
            // The command creates the temp folder if it is missing, moves the uploaded script into
            // it, makes it executable, changes to the parent directory and runs the script by full
            // path. With tempFolder "/opt/acmevault/tmp/" it runs
            // "/opt/acmevault/tmp/transporter.sh".
            String args = String.format("[ ! -d %s ] && mkdir -p %s; mv %s %s && chmod 755 %s && cd .. && %s", tempFolder, tempFolder, updateScript, tempFolder, updateScriptPath, updateScriptPath);

            try(OutputStream result = new ByteArrayOutputStream()){
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", args }, result, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                alerter.info(result.toString());
                // Only a failure with an exit code other than MOUNT_FOLDER_NOT_EMPTY and
                // NOT_ENOUGH_SPACE leads to polling. Those two codes go straight to the final
                // result as failures.
                if (response.isFailed() && response.getExitCode() != PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE && response.getExitCode() != PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE) {
                    // The 150,000 ms window is split into 10,000 ms sleeps, giving at most 15
                    // checks.
                    int waitPeriod = (int)Duration.ofMinutes(2).plusSeconds(30).toMillis();
                    int waited = 0;
                    int waitTime = waitPeriod / 15;

                    // poll the host until the installer reports a result or the wait period ends
                    while (waited < waitPeriod) {
                        Utils.sleepPeacefully(waitTime);
                        waited += waitTime;

                        // For an agent, the first successful read of the exit-code file decides
                        // the result: 0 means success, and anything else means failure. If the
                        // read fails, the next check tries again. If no read succeeds, the
                        // original failed response stands.
                        if (transporterHost.isVmAgent()) {
                            try {
                                int exitCode = getAgentExitCode(transporterHost, credential);
                                response = new ExecuteCommandResponse(exitCode == 0 ? ExecuteCommandResponse.RESULT.SUCCESS : ExecuteCommandResponse.RESULT.FAILED, exitCode);
                                break;
                            } catch (GenericTransporterDeploymentServiceException ignored) {
                            }
                        } else {
                            // For a transporter, the upgrade counts as finished as soon as the
                            // version file under the target folder shows the expected version.
                            ByteArrayOutputStream versionOutput = new ByteArrayOutputStream();
                            response = transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", "cat " + targetFolder + "/" + "version" }, versionOutput, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                            if (response.isSuccess() && versionOutput.toString().contains(VersionService.getProductVersion().getVersion())) {
                                break;
                            }
                            // A failed read, or a version file without the expected version, marks
                            // the response failed but keeps that command's exit code.
                            response = new ExecuteCommandResponse(ExecuteCommandResponse.RESULT.FAILED, response.getExitCode());
                        }
                    }

                    // The error log passes both the success flag and the exit code of the last
                    // response kept.
                    if (response.isFailed()) {
                        alerter.error(LangRemoteDeploy.get("service.package.ssh.running.installer.failed", fileName, response.isSuccess(), response.getExitCode()));
                    }
                } else {
                    // This branch covers success and the two excluded exit codes. For an agent,
                    // the exit-code file decides the result, and a failed read raises an
                    // exception, which the outer catch wraps.
                    progress.report(95);
                    if (transporterHost.isVmAgent()) {
                        int exitCode = getAgentExitCode(transporterHost, credential);
                        return new DeployPackageResponse(exitCode != 0 ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED, exitCode, null, null);
                    }
                }
                // For a transporter, and after polling, the result follows the response's failure
                // flag, and the key and fingerprint are null.
                progress.report(95);
                return new DeployPackageResponse(response.isFailed() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED, response.getExitCode(), null, null);
            }
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        } finally {
            // Cleanup errors from the discovery service are printed rather than thrown, so they do
            // not replace the method's result or its exception.
            try {
                cleanUploadFiles(tempFolder, packageOptions, transporterHost);
            } catch (TransporterDiscoveryServiceException e) {
                e.printStackTrace();
            }
            progress.report(100);
        }
    }

    /**
     * Reads the agent installer's exit code from the exit-code file on the host. A non-success
     * command, an IO error or a discovery failure becomes
     * GenericTransporterDeploymentServiceException. A non-numeric or empty file raises
     * NumberFormatException, which this method does not convert.
     */
    private int getAgentExitCode(TransporterHost transporterHost, Credential credential) throws GenericTransporterDeploymentServiceException {
        try {
            try (OutputStream outputStream = new ByteArrayOutputStream()){
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(transporterHost,
                                                                                                  credential,
                                                                                                  new String[]{"-c", "cat " + NKV_INSTALL_EXIT_CODE_PATH},
                                                                                                  outputStream,
                                                                                                  CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT,
                                                                                                  null);
                if (!response.isSuccess()) {
                    throw new GenericTransporterDeploymentServiceException("Command execution failed with exit code: "
                                                                           + response.getExitCode());
                }
                // Output such as "0\n" is trimmed before parsing and gives 0.
                return Integer.parseInt(outputStream.toString().trim());
            }
        } catch (IOException | TransporterDiscoveryServiceException e) {
            throw new GenericTransporterDeploymentServiceException("Failed to get exit code from " + transporterHost.getName(), e);
        }
    }

    /**
     * Deletes, under tempFolder, the installer, each dependency and the update script, each with
     * its own "rm -f" call with no output stream. A failure of any call stops the remaining
     * deletions.
     */
    private void cleanUploadFiles(String tempFolder, TransporterPackageOptions packageOptions, TransporterHost transporterHost) throws TransporterDiscoveryServiceException {
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
        // "&" in a file name is escaped with a backslash so that the shell does not treat it as a
        // command separator.
        transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", "rm -f " + tempFolder + packageOptions.getPackageFile().getName().replace("&", "\\&") }, null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);

        for (Dependency dependency : packageOptions.getDependencies()) {
            transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", "rm -f " + tempFolder + dependency.getFile().getName().replace("&", "\\&") }, null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
        }

        if (transporterHost.isVmAgent()) {
            transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", "rm -f " + tempFolder + AGENT_UPDATE_SCRIPT }, null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
            // For an agent, the service definitions and the exit-code file are also removed, so
            // that the next run's exit-code check does not read an old value.
            transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", AGENT_UPDATE_CLEAN_UP }, null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
        } else {
            transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[] { "-c", "rm -f " + tempFolder + TRANSPORTER_UPDATE_SCRIPT }, null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
        }
    }

    /**
     * "/opt/acmevault/tmp" becomes "/opt/acmevault/tmp/", and a path that already ends in "/" is
     * returned unchanged.
     */
    private String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Returns the directory containing the last path segment, or "/opt/acmevault/" when
     * TARGET_PATH_PATTERN finds no match. The result always ends in "/", so appending "tmp" gives
     * a sibling folder.
     */
    private String getParentPath(String path) {
        String parentPath = "/opt/acmevault/";
        Matcher matcher = TARGET_PATH_PATTERN.matcher(path);
        if (matcher.find()) {
            parentPath = matcher.group(1);
        }
        return parentPath;
    }
}
