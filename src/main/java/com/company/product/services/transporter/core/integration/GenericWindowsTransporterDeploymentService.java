/*
 * Installs or upgrades a Windows transporter or VM agent on a transporter host by running shell
 * commands and uploading files through TransporterDiscoveryService. upgrade builds package options
 * from the product version and package storage, then goes through deploy to
 * deployWindowsTransporter and doInstall. doInstall must run its steps in order: it looks up the
 * existing install location in the registry, renders and uploads install.bat, install.ps1 and
 * install.reg, uploads dependencies, the package archive, the Java package (transporter only) and
 * the 7-Zip tool, then runs install.bat. Every step branches on TransporterHost.isVmAgent to pick
 * agent or transporter resources, names and package types.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring-managed deployment service for Windows hosts; the virtual-machine and SSH hooks of the
 * base class are not used here.
 */
@Service
public class GenericWindowsTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Receives user-facing localized progress and failure messages as well as raw script output
     * and stack traces.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Only read once per upgrade, for the flag that skips the Visual C++ redistributable.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;


    /**
     * Classpath folders holding the transporter and VM-agent templates; they differ only in this
     * prefix, and the file names below are appended to either one.
     */
    private static final String RESOURCE_BASE_FOLDER = "scripting/autoupdate/windows/";

    private static final String AGENT_RESOURCE_BASE_FOLDER = "scripting/autoupdate/agent/windows/";

    /**
     * PowerShell header template; createScriptHeader fills it and prepends it to install.ps1.
     */
    private static final String SCRIPT_HEADER = RESOURCE_BASE_FOLDER + "header.ps1";
    private static final String SCRIPT_HEADER_AGENT = AGENT_RESOURCE_BASE_FOLDER + "header.ps1";

    /**
     * Used unquoted as the whole success-code list when no dependency gives codes of its own.
     */
    private static final String DEFAULT_SUCCESS_CODE = "0";

    /**
     * These names serve both as upload targets in the host's working folder and as values passed
     * into the templates, so the scripts find files under exactly these names.
     */
    private static final String INSTALL_BAT = "install.bat";
    private static final String INSTALL_SCRIPT = "install.ps1";
    private static final String REGISTRY_FILE = "install.reg";
    private static final String UNINSTALL_SCRIPT = "uninstall.ps1";
    private static final String ICON_FILE = "icon.ico";
    /**
     * Windows service name and executable, passed to the header template as arguments 14 and 16.
     */
    private static final String TRANSPORTER_SERVICE = "bhsvc";
    private static final String TRANSPORTER_SERVICE_BINARY = "bhsvc.exe";

    /**
     * Windows batch command, filled by MessageFormat with the product UUID at {0}. On 64-bit
     * Windows a 32-bit process that calls System32\reg.exe is redirected to the 32-bit registry
     * view; going through Sysnative reaches the 64-bit reg.exe when it exists, and plain reg is
     * the fallback.
     */
    private static final String INSTALL_LOCATION_QUERY_SCRIPT =
            "if exist %SystemRoot%\\Sysnative\\reg.exe ("
                    + "    %SystemRoot%\\Sysnative\\reg query HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{0} /v InstallLocation"
                    + ") else ("
                    + "    reg query HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{0} /v InstallLocation"
                    + ")";

    /**
     * Full classpath paths of the transporter install templates, read through
     * StreamUtils.readResourceAsString.
     */
    private static final String INSTALL_BAT_RESOURCE =
            RESOURCE_BASE_FOLDER + INSTALL_BAT;

    private static final String INSTALL_SCRIPT_RESOURCE =
            RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;

    private static final String INSTALL_REGISTRY_RESOURCE =
            RESOURCE_BASE_FOLDER + REGISTRY_FILE;

    //agent
    private static final String INSTALL_BAT_RESOURCE_AGENT =
            AGENT_RESOURCE_BASE_FOLDER + INSTALL_BAT;

    private static final String INSTALL_SCRIPT_RESOURCE_AGENT =
            AGENT_RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;

    private static final String INSTALL_REGISTRY_RESOURCE_AGENT =
            AGENT_RESOURCE_BASE_FOLDER + REGISTRY_FILE;

    /**
     * Read from the local "packages" folder, resolved against the process working directory, and
     * uploaded so the host can unpack the 7z archives.
     */
    private static final String SEVEN_ZIP_TOOL = "7z.exe";
    private static final String SEVEN_ZIP_DLL = "7z.dll";

    /**
     * Inclusive bounds of the characters toJavaPrefsName accepts; anything outside throws.
     */
    private static final int CODE_SPACE = 32;
    private static final int CODE_DELETE = 127;


    /**
     * Only TRANSPORTER and PHYSICAL_TRANSPORTER targets are handled; both take the same Windows
     * path. Because the catch takes Throwable, the unsupported-target exception thrown inside is
     * itself wrapped once more in a new GenericTransporterDeploymentServiceException.
     */
    public DeployPackageResponse deploy(DeployPackageRequest request, TransporterHost th)
            throws GenericTransporterDeploymentServiceException {
        try {
            DeployPackageResponse response;
            switch (request.getTarget()) {
                case TRANSPORTER:
                case PHYSICAL_TRANSPORTER:
                    response = deployWindowsTransporter(th, request.getOptions(), request.getProgressListener());
                    break;
                default:
                    throw new GenericTransporterDeploymentServiceException(
                            "target type is not supported: " + request.getTarget());
            }
            return response;
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }


    /**
     * Reports progress 10 before the deploy and 100 after it, and returns SUCCEEDED with the key
     * from the deploy. Any failure is logged both as a localized message and as a full error, then
     * rethrown wrapped.
     */
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request)
            throws GenericTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start",
                    new Object[]{th.getName()});
            transporterHostService.setProgress(th, 10);

            // The host's own address is the target, and the request's entrance credentials and
            // optional proxy host are passed through.
            DeployTransporterResponse response = deployTransporterByTransporter(request.getProgressListener(),
                    th,
                    th.getHost(),
                    request.getEntranceCredentials(),
                    request.getProxyTransporterHost());

            transporterHostService.setProgress(th, 100);
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED,
                    response.getKey());

        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed",
                    new Object[]{Utils.getDescription(t)});
            alerter.error(t);
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }


    /**
     * Builds the package request, runs it through this class's deploy and maps the package result
     * to a transporter result. Along this path deployWindowsTransporter only ever returns DEPLOYED
     * or throws, so in practice the result is DEPLOYED.
     */
    private DeployTransporterResponse deployTransporterByTransporter(
            ProgressListener pl,
            TransporterHost th,
            String targetHost,
            EntranceCredentials credentials,
            TransporterHost proxyTransporterHost)
            throws GenericTransporterDeploymentServiceException {
        try {
            // The running product's version supplies name, version, UUID and contact data for the
            // package options.
            ProductVersion productVersion = VersionService.getProductVersion();
            WindowsTransporterPackageOptions options = createPackageOptions(th, productVersion);
            // Only hostname, credentials and OS are set on the endpoint; the install itself runs
            // through the transporter host connection, not through this endpoint.
            EndpointInfo endpoint = new EndpointInfo()
                    .setHostname(targetHost)
                    .setCredentials(credentials)
                    .setOs(PackageDeploymentService.OS.WINDOWS);

            pl.assertNotStopped();
            // The child listener is given a 10–90 span of the overall progress, so the 5, 15, 20
            // and 90 reports made inside doInstall fall between the 10 and 100 set by upgrade.
            // Force and update are both set because an existing install is expected.
            DeployPackageRequest deployRequest = new DeployPackageRequest()
                    .setEndpointInfo(endpoint)
                    .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                    .setTransporterHostProxyInfoDto(
                            Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto())
                    .setProgressListener(pl.withSpan(10, 90))
                    .setForce(true)
                    .setUpdate(true)
                    .setOptions(options);

            DeployPackageResponse deployResponse = deploy(deployRequest, th);
            // A FAILURE result carries the remote exit code into both the message and the
            // exception.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(
                        Lang.get("services.transporter.upgrade.remote.failed", new Object[]{deployResponse.getExitCode()}),
                        deployResponse.getExitCode());
            }
            // Waits 10 seconds after a fresh deploy before reporting success; ALREADY_EXIST
            // returns at once.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
                Utils.sleepPeacefully(10000L);
            }

            DeployTransporterResponse.RESULT result;
            switch (deployResponse.getResult()) {
                case DEPLOYED:
                    result = DeployTransporterResponse.RESULT.DEPLOYED;
                    break;
                case ALREADY_EXIST:
                    result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
            }

            return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }


    /**
     * Thin wrapper: checks for a stop, reports 5, installs, and returns DEPLOYED with exit code 0
     * and no key or fingerprint.
     */
    private DeployPackageResponse deployWindowsTransporter(
            TransporterHost th,
            PackageOptions options,
            ProgressListener pl)
            throws GenericTransporterDeploymentServiceException {
        try {
            pl.assertNotStopped().report(5);

            doInstall(th, options, pl);

            return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED, 0, null, null);
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }


    /**
     * Moves the uploaded install.bat into targetFolder and launches it from there. The returned
     * exit code is always 0; only the SUCCESS or FAIL result and the reason tell the outcome. A
     * failed launch still counts as SUCCESS if the later version check passes.
     */
    public RunScriptResponse runScript(
            TransporterHost th,
            String targetFolder,
            StopListener stopListener)
            throws GenericTransporterDeploymentServiceException {
        try {
            // The credential has a null username and password and is passed unchanged to every
            // command run here.
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);

            // Example: with targetFolder C:\Apps the command is: move install.bat "C:\Apps" && cd
            // .. && "C:\Apps\install.bat". The move needs the working folder to be where
            // install.bat was uploaded.
            String args = String.format("move %s \"%s\" && cd .. && \"%s\"",
                    INSTALL_BAT,
                    targetFolder,
                    targetFolder + "\\" + INSTALL_BAT);

            try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(th,
                        credential,
                        args,
                        scriptOutput,
                        CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT,
                        stopListener);

                // The whole script output is logged before the result is judged.
                String output = scriptOutput.toString();
                alerter.info(output);

                // Stays SUCCESS with an empty reason unless the launch fails and the version check
                // below never succeeds.
                ExitCodeInfo.RESULT result = ExitCodeInfo.RESULT.SUCCESS;
                String reason = "";
                // A failed response from the launch is not taken as final. Every 10 s (120000 / 12
                // ms), for up to 2 minutes (12 tries), "type version" is run again, and the step
                // only fails if that check still does not show the expected version at the end.
                if (response.isFailed()) {
                    final int waitPeriod = 2 * 60 * 1000; //2 minutes
                    int waited = 0;
                    int waitTime = waitPeriod / 12;
                    String expectedVersion = VersionService.getProductVersion().getVersion();
                    boolean verified;
                    do {
                        Utils.sleepPeacefully(waitTime);
                        waited += waitTime;
                        ByteArrayOutputStream versionOutput = new ByteArrayOutputStream();
                        response = transporterDiscoveryService.executeCommand(th,
                                credential,
                                "type version",
                                versionOutput,
                                CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT,
                                null);
                        // The check passes only when the command succeeds and the output of "type
                        // version" contains the product version string; the stop listener is not
                        // passed to these retries.
                        verified = response.isSuccess() && versionOutput.toString().contains(expectedVersion);
                    } while (!verified && waited < waitPeriod);
                    // The logged error uses the last version-check response, not the original
                    // launch response, for its success flag and exit code.
                    if (!verified) {
                        alerter.error(LangRemoteDeploy.get("service.package.ssh.running.installer.failed",
                                new Object[]{args,
                                        Boolean.valueOf(response.isSuccess()),
                                        response.getExitCode()}));
                        result = ExitCodeInfo.RESULT.FAIL;
                        reason = LangRemoteDeploy.get("service.package.windows.install.cannot.process", new Object[0]);
                    }
                }
                return new RunScriptResponse(
                        new ExitCodeInfo(result,
                                0L,
                                reason),
                        null);
            }

        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * The ordered install steps. The cast at the top requires WindowsTransporterPackageOptions; it
     * runs outside the try, so a ClassCastException reaches the caller unwrapped by this method.
     */
    private void doInstall(TransporterHost th, PackageOptions options, ProgressListener pl) throws Exception {
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
        WindowsTransporterPackageOptions packageOptions = (WindowsTransporterPackageOptions) options;
        try {
            pl.assertNotStopped().report(15);
            // Must run first, since the header, install.bat and install.reg are all built from
            // this location. It is an empty string when the registry query fails, and the paths
            // built from it then start with a backslash.
            String targetFolder = getInstallLocation(th, packageOptions.getProductUuid(), credential);

            // The header is built before the scripts because createAndUpdateInstallationScript
            // prepends it to install.ps1.
            String scriptHeader = createScriptHeader(th, packageOptions, targetFolder);

            createAndUpdateInstallationScript(th, credential, scriptHeader, packageOptions, targetFolder);

            // Dependencies, the package and the tools are uploaded before the script runs, because
            // install.bat and install.ps1 expect them to be in place.
            uploadDependencyFiles(th, credential, options.getDependencies(), pl);

            uploadPackageFiles(th, options.getPackageFile(), credential, pl);

            // Only a transporter gets the separate Java package; a VM agent does not.
            if (!th.isVmAgent()) {
                uploadTransporterJavaWindows(th, credential, pl);
            }
            uploadExtractTool(th, credential, pl);
            pl.assertNotStopped().report(20);
            // Passes the listener as the StopListener, so a stop request can cut the launch short.
            RunScriptResponse response = runScript(th, targetFolder, pl);
            pl.report(90);

            ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();

            // A FAIL result from runScript becomes an exception carrying the exit code and reason;
            // the catch below wraps it once more.
            if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS) {
                String message = "";
                message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.install.command",
                        new Object[]{exitCodeInfo.getScriptExitCode(),
                                exitCodeInfo.getReason()});

                throw new GenericTransporterDeploymentServiceException(message);
            }
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }

    }

    /**
     * Runs the registry query for the product UUID and returns the InstallLocation value, or "" if
     * the command does not succeed.
     */
    private String getInstallLocation(TransporterHost th, String productUuid, Credential credential)
            throws IOException, TransporterDiscoveryServiceException {
        String installLocation = "";
        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(
                    th,
                    credential,
                    MessageFormat.format(INSTALL_LOCATION_QUERY_SCRIPT, productUuid),
                    scriptOutput,
                    CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT,
                    null);


            if (response.isSuccess()) {
                // reg query prints the name, type and value separated by four spaces; the last
                // piece is taken as the path. Example: "    InstallLocation    REG_SZ    C:\Apps"
                // splits into pieces ending in "C:\Apps".
                String[] outputArr = scriptOutput.toString().split("\\s{4}");
                installLocation = outputArr[outputArr.length - 1];
            }
        }
        return installLocation;
    }

    private void createAndUpdateInstallationScript(
            TransporterHost th,
            Credential credential,
            String scriptHeader,
            WindowsTransporterPackageOptions packageOptions,
            String installLocation
    )
            throws IOException, TransporterDiscoveryServiceException {
        //update install bat
        String installBatTemplate = StreamUtils.readResourceAsString(th.isVmAgent() ? INSTALL_BAT_RESOURCE_AGENT : INSTALL_BAT_RESOURCE);
        // The install.bat template has a single {0} placeholder, filled with the transporter or
        // vmagent subfolder of the install location.
        String installBat = MessageFormat.format(
                installBatTemplate,
                getTransporterFolder(th, installLocation)

        );
        // Content is encoded with the platform default charset; an upload IOException is rethrown
        // wrapped in a new IOException.
        try (InputStream inputStream = new ByteArrayInputStream(installBat.getBytes())) {
            transporterDiscoveryService.uploadFile(th,
                    credential,
                    inputStream,
                    INSTALL_BAT,
                    null);
        } catch (IOException t) {
            throw new IOException(t);
        }

        //update install script
        String installScript = StreamUtils.readResourceAsString(th.isVmAgent() ? INSTALL_SCRIPT_RESOURCE_AGENT : INSTALL_SCRIPT_RESOURCE);

        // The filled header comes first, followed by the static install.ps1 body, separated by one
        // newline.
        String installFullScript = String.format("%s\n%s", scriptHeader, installScript);
        try (InputStream inputStream = new ByteArrayInputStream(installFullScript.getBytes())) {
            transporterDiscoveryService.uploadFile(th,
                    credential,
                    inputStream,
                    INSTALL_SCRIPT,
                    null);
        }


        //update registry file
        String productName = packageOptions.getProductName();
        String productUuid = packageOptions.getProductUuid();
        String productVersion = packageOptions.getVersion();

        String registryFileTemplate = StreamUtils.readResourceAsString(th.isVmAgent() ? INSTALL_REGISTRY_RESOURCE_AGENT : INSTALL_REGISTRY_RESOURCE);

        // Registry root built from two escaped parts, e.g. "InstallerHive" becomes
        // "/Installer/Hive".
        String regFileRoot = toJavaPrefsName("InstallerHive") + "\\" + toJavaPrefsName(productUuid);
        // Template arguments by index: 0 root key, 1 install type UUID, 2 install location, 3
        // product name, 4 version, all escaped by toJavaPrefsName. That method throws on any
        // non-ASCII character in these values.
        String registryFileContent = MessageFormat.format(
                registryFileTemplate,
                regFileRoot,
                toJavaPrefsName(packageOptions.getProductInstallTypeUuid()),
                toJavaPrefsName(installLocation),
                toJavaPrefsName(productName),
                toJavaPrefsName(productVersion)
        );

        try (InputStream inputStream = new ByteArrayInputStream(registryFileContent.getBytes())) {
            transporterDiscoveryService.uploadFile(th,
                    credential,
                    inputStream,
                    REGISTRY_FILE,
                    null);
        }


    }

    /**
     * Uploads each dependency file in list order; a null list is not guarded against.
     */
    private void uploadDependencyFiles(TransporterHost th,
                                       Credential credential,
                                       List<Dependency> dependencies,
                                       ProgressListener pl) throws IOException, TransporterDiscoveryServiceException {
        for (Dependency dependency : dependencies) {
            try (
                    InputStream inputStream = Files.newInputStream(dependency.getFile().toPath())
            ) {
                // Remote names have underscores turned into hyphens, e.g. "vc_redist.exe" is
                // uploaded as "vc-redist.exe".
                transporterDiscoveryService.uploadFile(th,
                        credential,
                        inputStream,
                        dependency.getFile().getName().replace("_", "-"),
                        pl);
            }
        }
    }

    /**
     * The executable and its DLL are uploaded one after the other, each under its own name.
     */
    private void uploadExtractTool(TransporterHost th, Credential credential, ProgressListener pl) throws IOException, TransporterDiscoveryServiceException {
        try (
                InputStream inputStream = Files.newInputStream(new File("packages", SEVEN_ZIP_TOOL).toPath())
        ) {
            transporterDiscoveryService.uploadFile(
                    th,
                    credential,
                    inputStream,
                    SEVEN_ZIP_TOOL,
                    pl);
        }
        try (
                InputStream inputStream = Files.newInputStream(
                        new File("packages", SEVEN_ZIP_DLL).toPath())
        ) {
            transporterDiscoveryService.uploadFile(
                    th,
                    credential,
                    inputStream,
                    SEVEN_ZIP_DLL,
                    pl);
        }
    }


    /**
     * Uploads the install package under its local file name, with "_" replaced by "-" the same way
     * dependencies are.
     */
    private void uploadPackageFiles(TransporterHost th,
                                    File packageFile,
                                    Credential credential,
                                    ProgressListener pl) throws Exception {
        try (
                InputStream inputStream = Files.newInputStream(packageFile.toPath())
        ) {
            transporterDiscoveryService.uploadFile(th,
                    credential,
                    inputStream,
                    packageFile.getName().replace("_", "-"),
                    pl);
        }
    }

    /**
     * Asks package storage for the 64-bit Windows Java archive with download enabled, then uploads
     * it under its file name with "_" replaced by "-".
     */
    private void uploadTransporterJavaWindows(TransporterHost th,
                                              Credential credential,
                                              ProgressListener pl) throws Exception {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER_JAVA)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                .setDownload(true);

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        try (
                InputStream inputStream = Files.newInputStream(packageResponse.getPackageFile().toPath())
        ) {

            transporterDiscoveryService.uploadFile(th,
                    credential,
                    inputStream,
                    packageResponse.getPackageFile().getName().replace("_", "-"),
                    pl);
        }
    }

    /**
     * Fills the PowerShell header template by position; the order of the 24 arguments below must
     * match the {n} indices in header.ps1, so adding or removing one shifts every later
     * placeholder.
     */
    private String createScriptHeader(
            TransporterHost th,
            WindowsTransporterPackageOptions packageOptions,
            String installLocation)
            throws IOException {

        String headerTemplate =
                StreamUtils.readResourceAsString(th.isVmAgent() ? SCRIPT_HEADER_AGENT : SCRIPT_HEADER);
        String productName = packageOptions.getProductName();
        String productUuid = packageOptions.getProductUuid();
        String support = packageOptions.getSupportEmail();
        String website = packageOptions.getWebsiteUrl();
        String version = packageOptions.getVersion();
        String company = packageOptions.getCompanyFull();
        // Same value getTransporterFolder produces; it is the folder that install.bat is filled
        // with.
        String transporterInstallLocation = installLocation + "\\" + (th.isVmAgent() ? "vmagent" : "transporter");
        // Converted with Integer.toString so the template gets plain digits without grouping.
        String port = Integer.toString(packageOptions.getPort().intValue());
        // The ########## pattern keeps MessageFormat from adding group separators (the default
        // number format would render 10000 as "10,000"). Example: port 10000 and range 10001–10010
        // give "10000","10001-10010".
        String firewallPortRange = MessageFormat.format("\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\"",
                packageOptions.getPort(),
                Integer.valueOf(packageOptions.getDataPortRangeStart()),
                Integer.valueOf(packageOptions.getDataPortRangeEnd()));

        String serviceDescription = LangRemoteDeploy.get("service.package.windows.transporter.service.description", new Object[]{productName});

        // Display name is the product name followed by " VM Agent" or " Transporter".
        String transporterServiceDisplayName = MessageFormat.format(th.isVmAgent() ? "{0} VM Agent" : "{0} Transporter", productName);
        String dependencySuccessCodes = collectDependencySuccessCodes(packageOptions);

        boolean optionalDependency = isOptionalDependency(packageOptions);

        // Argument 19 is always "true"; argument 23 is the local package file name as it stands.
        return MessageFormat.format(headerTemplate,
                productName,
                productUuid,
                support,
                website,
                version,
                company,
                installLocation,
                transporterInstallLocation,
                REGISTRY_FILE,
                UNINSTALL_SCRIPT,
                toJavaPrefsName(productUuid),
                toJavaPrefsName("InstallerHive"),
                port,
                firewallPortRange,
                TRANSPORTER_SERVICE,
                transporterServiceDisplayName,
                TRANSPORTER_SERVICE_BINARY,
                serviceDescription,
                ICON_FILE,
                String.valueOf(true),
                String.valueOf(optionalDependency),
                dependencySuccessCodes,
                String.valueOf(packageOptions.isSkipVcRedist()),
                packageOptions.getPackageFile().getName()
        );
    }

    /**
     * Builds the success-code list for the header from the first dependency only. Example:
     * successOn {0, 5} gives "0", "5" with each code quoted; with no dependencies the result is
     * the bare 0.
     */
    private String collectDependencySuccessCodes(WindowsTransporterPackageOptions packageOptions) {
        String successCodes = DEFAULT_SUCCESS_CODE;
        List<Dependency> dependencies = packageOptions.getDependencies();
        if (dependencies != null && !dependencies.isEmpty()) {
            // Later dependencies' success codes are not looked at.
            int[] successCodeArray = dependencies.get(0).getSuccessOn();
            successCodes = Arrays.stream(successCodeArray)
                    .mapToObj(s -> "\"" + s + "\"")
                    .collect(Collectors.joining(", "));
        }
        return successCodes;
    }


    /**
     * True when every dependency is optional, which includes an empty list; false as soon as one
     * is required.
     */
    private boolean isOptionalDependency(WindowsTransporterPackageOptions packageOptions) {
        boolean optionalDependency = true;
        List<Dependency> dependencies = packageOptions.getDependencies();
        for (Dependency dependency : dependencies) {
            if (!dependency.isOptional()) {
                optionalDependency = false;
                break;
            }
        }
        return optionalDependency;
    }

    /**
     * Escapes a name for the registry: uppercase letters get a '/' prefix, '/' becomes '\' and '\' becomes "//".
     * Only printable ASCII characters are accepted.
     */
    private static String toJavaPrefsName(String javaName) {
        // Example: "a/B\c" becomes a\/B//c, as "/" maps to "\", "B" to "/B" and "\" to "//".
        StringBuilder windowsName = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char ch = javaName.charAt(i);
            // Codes below 32 or above 127 throw, so a null input fails with a NullPointerException
            // and an empty input yields "".
            if (ch < CODE_SPACE || ch > CODE_DELETE) {
                throw new FeatureNotSupportedException("unable to convert to Windows name");
            } else if (ch == '\\') {
                windowsName.append("//");
            } else if (ch == '/') {
                windowsName.append('\\');
            } else if (ch >= 'A' && ch <= 'Z') {
                windowsName.append('/').append(ch);
            } else {
                windowsName.append(ch);
            }
        }
        return windowsName.toString();
    }

    /**
     * Appends "\vmagent" or "\transporter" to the install location; for an empty location the
     * result starts with a backslash.
     */
    private static String getTransporterFolder(TransporterHost th, String installLocation) {
        return installLocation + "\\" + (th.isVmAgent() ? "vmagent" : "transporter");
    }


    /**
     * Picks the package request by host type, loads the package and its dependencies from storage,
     * and fills the options from the product version. The two kinds of host differ only in package
     * type and architecture, download flag, main port and install type UUID.
     */
    private WindowsTransporterPackageOptions createPackageOptions(TransporterHost th, ProductVersion productVersion)
            throws PackageStorageException {

        GetPackageRequest packageRequest;

        // The VM agent uses the 32-bit package and sets no download flag on the request.
        if (th.isVmAgent()) {
            packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z);
        } else {
            // The 64-bit transporter package is only requested for download when either OsUtils
            // platform check is true.
            packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                    .setDownload(OsUtils.isNetGear() || OsUtils.isSynology());
        }

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Each storage dependency is copied into a new Dependency with the same file, success
        // codes and optional flag.
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), it.isOptional()))
                .collect(Collectors.toList());

        // Defaults to false when the setting is absent; it is passed to the header as argument 22.
        boolean skipVcRedist = settingsService.getBooleanValue(
                "system.transporter.agent.injection.skip.vc.redist",
                false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
        // The agent's main port is DEFAULT_AGENT_PORT, but its data port range uses the
        // transporter defaults.
        if (th.isVmAgent()) {
            options = new WindowsTransporterPackageOptions();
            options
                    .setPackageFile(packageResponse.getPackageFile())
                    .setDependencies(dependencies)
                    .setPort(CommonConstants.DEFAULT_AGENT_PORT)
                    .setProductName(productVersion.getProductName())
                    .setCompanyFull(productVersion.getCompanyFull());
            options
                    .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                    .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                    .setCompany(productVersion.getCompany())
                    .setWebsiteUrl(productVersion.getWebsiteUrl())
                    .setSupportEmail(productVersion.getSupportEmail())
                    .setProductUuid(productVersion.getProductUuid())
                    .setProductInstallTypeUuid("2C90508235DDBB670135DDBB739E0001")
                    .setVersion(productVersion.getVersion())
                    .setSkipVcRedist(skipVcRedist);
        } else {
            options = new WindowsTransporterPackageOptions();
            // Transporter options use DEFAULT_TRANSPORTER_PORT and the same data range as the
            // agent.
            options
                    .setPackageFile(packageResponse.getPackageFile())
                    .setDependencies(dependencies)
                    .setPort(CommonConstants.DEFAULT_TRANSPORTER_PORT)
                    .setProductName(productVersion.getProductName())
                    .setCompanyFull(productVersion.getCompanyFull());
            options
                    .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                    .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                    .setCompany(productVersion.getCompany())
                    .setWebsiteUrl(productVersion.getWebsiteUrl())
                    .setSupportEmail(productVersion.getSupportEmail())
                    .setProductUuid(productVersion.getProductUuid())
                    .setProductInstallTypeUuid("2C90508235F2BB710135F2BCA6EA0001")
                    .setVersion(productVersion.getVersion())
                    .setSkipVcRedist(skipVcRedist);
        }

        return options;
    }

    /**
     * Returns null for every host, since this service runs commands through the transporter rather
     * than through a virtual machine.
     */
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    /**
     * Returns null for every host; no SSH connection is used on this Windows path.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        return null;
    }
}
