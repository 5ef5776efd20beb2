/*
 * Installs, runs commands on and removes a remote Windows agent service, using an SMB deployment
 * helper for files and service control and a transporter service for commands, uploads and probes.
 * Installation checks the SMB connection, picks the agent port from whether a `bhsvc` service and
 * `vmagent` folder are present, recreates the agent folder and unpacks the 7z package into it. It
 * then uploads scripts, a certificate and an id/key file, creates and starts the service, probes
 * it, and optionally runs a check script. The transporter, SMB and service-control helpers are
 * built together on first use by `createServices`, and the public entry points call it before
 * touching them. On failure, installation dumps the open-port log, uninstalls what it placed and
 * withdraws the volatile object it registered.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.VersionUtils;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so the lazily built helper fields
 * below belong to that instance alone.
 */
@Component("WindowsAgentService")
@Scope("prototype")
public class WindowsAgentServiceImpl implements AgentService {

    /**
     * Receives the user-facing localized messages (`l7info`, `l7error`, `l7warn`) and errors, and
     * is also used as a log sink when agent logs are downloaded.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;
    /**
     * Used as the sink for raw command output in the `runCommand` and `runBinary` overloads that
     * do not take a caller stream.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private PluginService pluginService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private VolatileObjectService volatileObjectService;


    /**
     * This field and the two below stay null until `createServices` runs; any method that uses
     * them must call it first.
     */
    private WindowsServiceControl windowsServiceControl;

    private SmbDeploymentService deploymentService;

    private TransporterService transporterService;

    /**
     * Resolved once when the class loads; it becomes part of every remote install path.
     */
    private static final String PRODUCT_NAME = VersionService.getProductVersion().getProductName();

    private static final String PATH_WINDOWS_AGENT = "agent";
    private static final String PATH_WINDOWS_VM_AGENT = "vmagent";

    /**
     * Path relative to the drive root, so it can be joined to either the SMB share URL or the
     * local drive prefix on the next line.
     */
    private static final String BASE_PATH = "Program Files/" + PRODUCT_NAME + "/" + PATH_WINDOWS_AGENT + "/";
    /**
     * Local path on the target host, used in the service command line and in the check-service
     * command, where the SMB URL would not work.
     */
    private static final String AGENT_BASE_FOLDER = "c:/" + BASE_PATH;

    /**
     * MessageFormat template with {0} as the agent folder, {1} as the executable and {2} as the
     * port, e.g. base B, exe `bhsvc.exe` and port P give `"Bbhsvc.exe" P "Bopenport.bat"
     * "Bcloseport.bat"`.
     */
    private static final String SERVICE_PATH_TEMPLATE = "\"{0}{1}\" {2} \"{0}openport.bat\" \"{0}closeport.bat\"";
    /**
     * The outer pair of quotes wraps the whole command, because cmd.exe /C strips the first and
     * last quote of a line that starts with one, which leaves the quoted script path intact.
     */
    private static final String CHECK_SERVICE_CMD_TEMPLATE = "\"\"{0}checkservice.bat\" {1}\"";

    private static final String AGENT_RESOURCE_BASE_FOLDER = "scripting/agent/";

    /**
     * Administrative C$ share of the host in {0}; every remote SMB path in this class starts from
     * it after MessageFormat substitution.
     */
    private static final String SMB_FOLDER = "smb://{0}/C$/";

    private static final String CHECK_SERVICE_LOG = "checkservice.log";
    private static final String OPEN_PORT_LOG = "openport.log";

    /**
     * Scripts whose text contains this folder name get the long `SCRIPT_EXECUTE_TIMEOUT` in the
     * private `runCommand`.
     */
    private static final String EXCHANGE_FOLDER_NAME = "nakivo_exchange";

    /**
     * Value in seconds, passed to `setExecuteTimeout` only for scripts that reference the exchange
     * folder.
     */
    private static final int     SCRIPT_EXECUTE_TIMEOUT   = 86400; // 24h

    /**
     * Scripts uploaded after version-token replacement only; `openport.ps1` is kept out of this
     * list because it also needs its port rewritten.
     */
    private static final String[] AGENT_SCRIPTS = new String[]{
            "openport.bat",
            "closeport.bat",
            "closeport.ps1",
            "checkservice.bat",
            "checkservice.ps1",
            };

    private final static String OPEN_PORT       = "openport.ps1";

    private final static String CMD_EXE         = "cmd.exe";
    private final static String POWERSHELL_EXE  = "powershell.exe";


    private static final String BH_LOGS = "bh-logs";

    /**
     * Still holds the {0} host placeholder from `SMB_FOLDER`; `downloadAgentLogs` fills it in.
     */
    private static final String LOG_FOLDER = SMB_FOLDER + BASE_PATH + BH_LOGS + "/";
    /**
     * Downloaded into the log before each uninstall, in this order.
     */
    private static final String[] AGENT_LOGS = new String[]{
            "flr.log",
            "bhsvc.log"
    };

    /**
     * Timeout handed to `CreateServiceRequest` when the agent service is registered.
     */
    private static final int INSTALL_AGENT_TIMEOUT = 15000;

    /**
     * Succeeds only if some host in the credential accepts SMB and its C$ share has at least the
     * fixed Windows minimum free space; every error is rethrown as `AgentServiceException`.
     */
    @Override
    public void checkPrerequisites(Credential credential, Integer port) throws AgentServiceException {
        try {
            createServices();
            TransporterHostProxyInfoDto hostProxyInfoDto = null;
            // Without proxy info, the DTO stays null and the SMB requests are built with a null
            // proxy.
            if (credential.getTransporterHostProxyInfo() != null) {
                TransporterHostProxyInfo transporterHostProxyInfo = credential.getTransporterHostProxyInfo();
                hostProxyInfoDto = new TransporterHostProxyInfoDto(transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(),
                        transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint(), transporterHostProxyInfo.getUuid(),
                        transporterHostProxyInfo.isActiveDirectConnect(), transporterHostProxyInfo.getInternalPort());
            }

            // The response reports which host was actually reached; later steps use that host
            // rather than the credential's list.
            CheckConnectionResponse checkConnectionResponse = deploymentService.checkConnection(new CheckConnectionRequest(credential.getHosts(), credential.getUsername(), credential.getPassword(), hostProxyInfoDto));
            if (!checkConnectionResponse.isConnected()) {
                alerter.l7error("services.agent.failure.connection.reason", checkConnectionResponse.getHost(), checkConnectionResponse.getReason());
                // `toAgentException` throws `FeatureNotSupportedException` for reasons it does not
                // map, and the catch below wraps that as a generic failure.
                throw new AgentServiceException(Lang.get("services.agent.failure.connection"), toAgentException(checkConnectionResponse.getReason()));
            }
            // check free disk space
            HostInfo hostInfo = new HostInfo(checkConnectionResponse.getHost(), credential.getUsername(), credential.getPassword(), hostProxyInfoDto);
            String targetFolder = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, targetFolder));
            if (freeSpace < RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES) {
                throw new AgentServiceException(AgentServiceConstants.REASON.FREE_SPACE);
            }

        } catch (Throwable t) {
            // Re-wrapping keeps the original reason, so callers can still tell FREE_SPACE from
            // connection failures.
            if (t instanceof AgentServiceException) {
                throw new AgentServiceException(t, ((AgentServiceException) t).getReason());
            } else {
                throw new AgentServiceException(t);
            }
        }
    }

    /**
     * Same checks as the overload above, but the threshold comes from the caller; a null
     * `freeSpaceRequired` fails on unboxing and surfaces as a generic `AgentServiceException`.
     */
    @Override
    public void checkPrerequisites(Credential credential, Integer port, Long freeSpaceRequired) throws AgentServiceException {
        try {
            createServices();
            TransporterHostProxyInfoDto hostProxyInfoDto = null;
            if (credential.getTransporterHostProxyInfo() != null) {
                TransporterHostProxyInfo transporterHostProxyInfo = credential.getTransporterHostProxyInfo();
                hostProxyInfoDto = new TransporterHostProxyInfoDto(transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(),
                        transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint(), transporterHostProxyInfo.getUuid(),
                        transporterHostProxyInfo.isActiveDirectConnect(), transporterHostProxyInfo.getInternalPort());
            }

            CheckConnectionResponse checkConnectionResponse = deploymentService.checkConnection(new CheckConnectionRequest(credential.getHosts(), credential.getUsername(), credential.getPassword(), hostProxyInfoDto));
            if (!checkConnectionResponse.isConnected()) {
                alerter.l7error("services.agent.failure.connection.reason", checkConnectionResponse.getHost(), checkConnectionResponse.getReason());
                throw new AgentServiceException(Lang.get("services.agent.failure.connection"), toAgentException(checkConnectionResponse.getReason()));
            }
            // check free disk space
            HostInfo hostInfo = new HostInfo(checkConnectionResponse.getHost(), credential.getUsername(), credential.getPassword(), hostProxyInfoDto);
            String targetFolder = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, targetFolder));
            if (freeSpace < freeSpaceRequired) {
                throw new AgentServiceException(AgentServiceConstants.REASON.FREE_SPACE);
            }

        } catch (Throwable t) {
            if (t instanceof AgentServiceException) {
                throw new AgentServiceException(t, ((AgentServiceException) t).getReason());
            } else {
                throw new AgentServiceException(t);
            }
        }
    }

    /**
     * Defaults: no check-service run, and an already running agent is replaced instead of
     * rejected.
     */
    @Override
    public HostInfo install(Credential credential, Integer port, StopListener stopListener) throws AgentServiceException {
        return install(credential, port, false, true, stopListener);
    }

    /**
     * Only wraps the arguments in an `AgentInstallRequest`; retries, cleanup flag, context and app
     * type keep the request's own defaults.
     */
    @Override
    public HostInfo install(Credential credential, Integer port, boolean useCheckService, boolean deleteIfExist, StopListener stopListener) throws AgentServiceException {
        AgentInstallRequest request = new AgentInstallRequest()
                .setCredential(credential)
                .setPort(port)
                .setStopListener(stopListener)
                .setUseCheckService(useCheckService)
                .setDeleteIfExists(deleteIfExist);

        return install(request);
    }

    /**
     * Steps run in a fixed order: connection check, existing-service checks, port choice, folder
     * reset, package unpack, script and key uploads, service start, probe and optional requirement
     * check. A stop request is checked between the stages and for each archive entry.
     */
    @Override
    public HostInfo install(AgentInstallRequest request) throws AgentServiceException {
        HostInfo hostInfo = null;
        // When set, the install is registered as a volatile object before files are written and
        // withdrawn again if the install fails.
        boolean cleanup = request.isRunCleanupOnFailures();
        AgentSessionContext context = request.getContext();

        try {
            createServices();

            Credential credential = request.getCredential();
            // The package is always the Windows x86 agent in 7z form, whatever the target host's
            // own architecture.
            GetPackageRequest getPackageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z);
            GetPackageResponse getPackageResponse = packageStorageService.getPackage(getPackageRequest);

            TransporterHostProxyInfoDto hostProxyInfoDto = null;
            if (credential.getTransporterHostProxyInfo() != null) {
                TransporterHostProxyInfo transporterHostProxyInfo = credential.getTransporterHostProxyInfo();
                hostProxyInfoDto = new TransporterHostProxyInfoDto(transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(),
                        transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint(), transporterHostProxyInfo.getUuid(),
                        transporterHostProxyInfo.isActiveDirectConnect(), transporterHostProxyInfo.getInternalPort());
            }


            CheckConnectionResponse checkConnectionResponse = deploymentService
                    .checkConnection(new CheckConnectionRequest(credential.getHosts(), credential.getUsername(), credential.getPassword(), hostProxyInfoDto));
            // A null response is treated as a failed connection, with a null reason.
            if (checkConnectionResponse == null || !checkConnectionResponse.isConnected()) {
                throw new AgentServiceException(Lang.get("services.agent.failure.connection"),
                        checkConnectionResponse == null ? null : toAgentException(checkConnectionResponse.getReason()));
            }
            assertNotStopped(request.getStopListener());
            String host = checkConnectionResponse.getHost();

            File packageFile = getPackageResponse.getPackageFile();
            alerter.l7info("services.agent.install", packageFile.getName(), host);

            // From here on `hostInfo` is non-null, so any failure makes the catch block dump the
            // open-port log and uninstall.
            hostInfo = new HostInfo(host, credential.getUsername(), credential.getPassword(), hostProxyInfoDto);

            String productPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost()) + "Program Files/" + PRODUCT_NAME + "/";
            String path = productPath + PATH_WINDOWS_AGENT + "/";
            String vmpath = productPath + PATH_WINDOWS_VM_AGENT + "/";

            QueryServiceStatusRequest queryServiceStatusRequest = new QueryServiceStatusRequest(hostInfo, AgentServiceConstants.SERVICE_NAME);
            QueryServiceStatusResponse queryServiceStatusResponse = windowsServiceControl.queryServiceStatus(queryServiceStatusRequest);
            // Only an agent that is installed and running blocks the install; one that is
            // installed but stopped is reinstalled.
            boolean agentFileExisting = queryServiceStatusResponse.isInstalled() && queryServiceStatusResponse.isRunning();
            if (agentFileExisting && !request.isDeleteIfExists()) {
                // Clearing `hostInfo` before throwing keeps the catch block from uninstalling the
                // agent that is already running.
                hostInfo = null;
                throw new AgentServiceException(AgentServiceConstants.REASON.ALREADY_EXISTS);
            }
            // The VM-agent check needs the `bhsvc` service installed and running and its `vmagent`
            // folder present; all three must hold to switch ports.
            queryServiceStatusRequest = new QueryServiceStatusRequest(hostInfo, "bhsvc");
            queryServiceStatusResponse = windowsServiceControl.queryServiceStatus(queryServiceStatusRequest);
            boolean vmExisting = queryServiceStatusResponse.isInstalled() && queryServiceStatusResponse.isRunning()
                    && deploymentService.checkFolder(new CheckFolderRequest(hostInfo, vmpath));
            // use port 9444 if the VM agent is running, otherwise 9445
            hostInfo.setPort(vmExisting ? CommonConstants.ALTERNATIVE_AGENT_PORT : CommonConstants.DEFAULT_AGENT_PORT);

            // Removes any earlier agent folder; if SMB refuses, a full uninstall (logs, service,
            // folder) is run instead of failing.
            try {
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, path));
            } catch (SmbDeploymentServiceException e) {
                cleanup(hostInfo);
            }

            // register agent volatile object
            if (cleanup) {
                // Runs only after the old folder is gone, so the registered object describes the
                // install now under way; the catch block removes it on failure.
                createAgentVolatileObject(context, hostInfo);
            }
            // The product folder is created before the agent folder beneath it.
            deploymentService.createFolder(new CreateFolderRequest(hostInfo, productPath));
            deploymentService.createFolder(new CreateFolderRequest(hostInfo, path));

            // The lambda below can only capture an effectively final local, and `hostInfo` is
            // reassigned in this method, so a final copy is taken.
            HostInfo finalHostInfo = hostInfo;
            // Each archive entry is checked against the stop listener; directory entries become
            // folders and file entries are streamed into new remote files.
            SevenZipUtils.processAllEntries(packageFile, (archiveFile, archiveEntry) -> {
                assertNotStopped(request.getStopListener());
                String name = archiveEntry.getName();
                // Entry names are relative to the archive root, so they are joined to the agent
                // folder URL.
                String entryName = path + name;

                alerter.l7info("services.agent.file.copy", archiveEntry.getName(), entryName, archiveEntry.getSize());

                if (archiveEntry.isDirectory()) {
                    deploymentService.createFolder(new CreateFolderRequest(finalHostInfo, entryName));
                } else {
                    // Both streams are closed when each entry finishes, before the next entry is
                    // processed.
                    try (OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(finalHostInfo, entryName));
                         InputStream inputStream = new BufferedInputStream(archiveFile.getInputStream(archiveEntry))) {
                        StreamUtils.copyStream(inputStream, outputStream, request.getStopListener());
                    }
                }
            });

            // Each script is read from the classpath, has its version tokens replaced and is
            // uploaded as text.
            for (String scriptFile : AGENT_SCRIPTS) {
                assertNotStopped(request.getStopListener());
                String entryName = path + scriptFile;
                String content = IOUtils.toString(StreamUtils.getResourceAsStream(AGENT_RESOURCE_BASE_FOLDER + scriptFile), StandardCharsets.UTF_8);
                content = VersionUtils.replaceTokens(content);

                alerter.l7info("services.agent.file.copy", scriptFile, entryName, content.length());
                deploymentService.uploadFile(new UploadFileRequest(hostInfo, entryName, content, request.getStopListener()));
            }

            // prepare and upload openport script
            String entryName = path + OPEN_PORT;
            String content = IOUtils.toString(StreamUtils.getResourceAsStream(AGENT_RESOURCE_BASE_FOLDER + OPEN_PORT), StandardCharsets.UTF_8);
            content = VersionUtils.replaceTokens(content);
            // Every occurrence of the default port's digits in the script is replaced with the
            // chosen port; when the default port was chosen, the text is unchanged.
            content = content.replace(String.valueOf(CommonConstants.DEFAULT_AGENT_PORT), String.valueOf(hostInfo.getPort()));

            alerter.l7info("services.agent.file.copy", OPEN_PORT, entryName, content.length());
            deploymentService.uploadFile(new UploadFileRequest(hostInfo, entryName, content, request.getStopListener()));


            // generate certificate and upload
            CertificatePair certificatePair = DeployUtils.generateCertificate(AgentServiceConstants.SERVICE_NAME, AgentServiceConstants.SERVICE_NAME);
            // The certificate file sits beside the service binary; its fingerprint is copied into
            // `hostInfo` further down.
            String certificateFileName = path + "certificate.pem";
            deploymentService.uploadFile(new UploadFileRequest(hostInfo, certificateFileName, new ByteArrayInputStream(certificatePair.getPem().getBytes()), request.getStopListener()));

            // generate id and key and upload
            byte[] IdAndKey = DeployUtils.generateIdAndKey();
            // The same generated bytes are uploaded and later used to derive `hostInfo`'s key, so
            // the remote id file and the returned key match.
            String idFileName = path + "bhsvc.id";
            deploymentService.uploadFile(new UploadFileRequest(hostInfo, idFileName, new ByteArrayInputStream(IdAndKey), request.getStopListener()));

            assertNotStopped(request.getStopListener());
            // The returned `hostInfo` carries the fingerprint and key of the files just uploaded,
            // together with the chosen port.
            hostInfo.setFingerprint(certificatePair.getFingerprint());
            hostInfo.setKey(DeployUtils.extractKey(IdAndKey));

            // Builds the service command line from the local `c:/` path, with the chosen port as
            // the binary's argument, followed by the open-port and close-port scripts.
            String path2 = MessageFormat.format(SERVICE_PATH_TEMPLATE, AGENT_BASE_FOLDER, "bhsvc.exe", hostInfo.getPort().toString());

            assertNotStopped(request.getStopListener());
            //create and start service
            try {
                alerter.l7info("services.agent.install.service.start", packageFile.getName(), host);
                // DEMAND start type registers the service for manual start, which is why it is
                // started explicitly right after.
                CreateServiceRequest createServiceRequest = new CreateServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME,
                        AgentServiceConstants.SERVICE_NAME, path2, CreateServiceRequest.START_TYPE.DEMAND, null, null, INSTALL_AGENT_TIMEOUT);
                windowsServiceControl.createService(createServiceRequest);
                StartServiceRequest startServiceRequest = new StartServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME);
                windowsServiceControl.startService(startServiceRequest);
            } catch (Throwable t) {
                // Any failure while creating or starting the service is reported with the
                // SERVICE_TIMEOUT reason.
                throw new AgentServiceException(t, AgentServiceConstants.REASON.SERVICE_TIMEOUT);
            }

            assertNotStopped(request.getStopListener());
            //test connection to agent
            if (!testConnection(hostInfo, request.getStopListener(), request.isSkipRetries())) {
                // `testConnection` throws on its own when every probe fails, so this throw is
                // reached only on a false return.
                throw new AgentServiceException(Lang.get("services.agent.install.failed", host), AgentServiceConstants.REASON.SERVICE_NOT_STARTED);
            }
            // The requirement check runs only after the agent answers the probe, because it runs
            // its script through the transporter.
            if (request.isUseCheckService()) {
                checkRequirements(hostInfo, request.getAppType());
            }

            alerter.l7info("services.agent.install.done", packageFile.getName(), host);
            return hostInfo;
        } catch (Throwable t) {
            // Cleanup runs only once a host was reached and no running agent was found; both the
            // log dump and the uninstall are best-effort, so the original failure is what gets
            // rethrown.
            if (hostInfo != null) {
                try {
                    dumpToLog(hostInfo, OPEN_PORT_LOG);
                } catch (Throwable tt) {
                    // ignore
                }
                try {
                    cleanup(hostInfo);
                } catch (Throwable tt) {
                    // ignore
                }
            }
            // Withdraws the volatile object only if `createAgentVolatileObject` got as far as
            // storing it on the context.
            if (cleanup && context.getAgentVolatileObject() != null) {
                removeAgentVolatileObject(context);
            }
            // The reason is kept for agent failures, SMB failures become GENERIC, and anything
            // else is wrapped without a reason.
            if (t instanceof AgentServiceException) {
                throw new AgentServiceException(t, ((AgentServiceException) t).getReason());
            } else if (t instanceof SmbDeploymentServiceException) {
                throw new AgentServiceException(t, AgentServiceConstants.REASON.GENERIC);
            } else {
                throw new AgentServiceException(t);
            }
        }
    }

    /**
     * Records the host and its login as a Windows agent object keyed by the session UUID; the
     * request is stored on the context so removal and the obsolete fallback can refer to it.
     */
    private void createAgentVolatileObject(AgentSessionContext context, HostInfo hostInfo) throws RtsItemRecoveryServiceException {
        try {
            VolatileObjectInfo volatileObjectInfo = new AgentVolatileObjectInfo()
                    .setHost(hostInfo.getHost())
                    .setUsername(hostInfo.getUsername())
                    .setPassword(hostInfo.getPassword())
                    .setWindows(true);

            ReportObjectCreatedRequest reportRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectInfo(volatileObjectInfo)
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());

            volatileObjectService.create(reportRequest);
            context.setAgentVolatileObject(reportRequest);
        } catch (Throwable t) {
            alerter.error(t);
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Reports the agent object as removed; if that fails, it asks for the stored creation request
     * to be marked obsolete instead, and logs both errors rather than throwing.
     */
    private void removeAgentVolatileObject(AgentSessionContext context) {
        try {
            ReportObjectRemovedRequest reportRemovedRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());
            volatileObjectService.reportRemoval(reportRemovedRequest);
        } catch (Throwable t) {
            MarkObsoleteRequest request = new MarkObsoleteRequest().setObjects(Collections.singletonList(context.getAgentVolatileObject()));
            try {
                volatileObjectService.markObsolete(request);
            } catch (VolatileObjectServiceException ex) {
                alerter.error(ex);
            }
            alerter.error(t);
        }
    }

    /**
     * Streams each agent log from the `bh-logs` folder into the info log; a failure on one file is
     * logged and the next file is still tried.
     */
    private void downloadAgentLogs(HostInfo hostInfo) {
        alerter.l7info("services.agent.download.agent.logs", hostInfo.getHost());
        String logFolder = MessageFormat.format(LOG_FOLDER, hostInfo.getHost());
        for (String logFile : AGENT_LOGS) {
            String path = logFolder + logFile;
            alerter.l7info("services.agent.agent.log.content", logFile, hostInfo.getHost());

            try (OutputStream os = alerter.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                downloadToStream(hostInfo, path, os);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Order: download logs, delete the service (one retry after 15 s), wait, delete the agent
     * folder (one retry after 15 s), then in `finally` optionally delete the service again and
     * remove the product folder if empty.
     */
    @Override
    public void cleanup(HostInfo hostInfo) throws AgentServiceException {
        String productPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost()) + "Program Files/" + PRODUCT_NAME + "/";
        String path = productPath + PATH_WINDOWS_AGENT + "/";

        // Set when the first service deletion failed, so the `finally` block makes one more
        // attempt.
        boolean deleteServiceAlreadyRetried = false;

        try {
            createServices();

            downloadAgentLogs(hostInfo);

            alerter.l7info("services.agent.uninstall", hostInfo.getHost());
            try {

                DeleteServiceRequest deleteServiceRequest = new DeleteServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, true);
                windowsServiceControl.deleteService(deleteServiceRequest);
            } catch (Exception e) {
                // The flag is set before the retry, so the `finally` attempt happens even if this
                // retry succeeds.
                deleteServiceAlreadyRetried = true;
                alerter.error(e);
                Thread.sleep(15000L); // wait before retrying
                windowsServiceControl.deleteService(new DeleteServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, true));
            }

            try {
                // The 3 s pause separates service deletion from removing the folder that held its
                // binary.
                Thread.sleep(1000 * 3);
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, path));
            } catch (Exception e) {
                Thread.sleep(1000 * 15); //retry again later
                try {
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, path));
                } catch (Throwable t) {
                    // A folder that is left behind only raises a warning; the uninstall still
                    // counts as done.
                    alerter.l7warn("services.agent.uninstall.folder.left", hostInfo.getHost(), Utils.getDescription(t));
                }
            }
            alerter.l7info("services.agent.uninstall.done", hostInfo.getHost());
        } catch (Exception e) {
            // Failures of the second service deletion or of the sleeps end the uninstall here, but
            // the `finally` block still runs.
            throw new AgentServiceException(e);
        } finally {
            //try again before deleting the folder..
            if (deleteServiceAlreadyRetried) try {
                // A third deletion attempt, used only when the first one failed; its error is
                // logged, not thrown.
                windowsServiceControl.deleteService(new DeleteServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, true));
            } catch (Throwable t) {
                alerter.error(t);
            }

            // The product folder is removed only when empty, so a sibling folder such as `vmagent`
            // keeps it in place; SMB errors here are ignored.
            try {
                CheckFolderRequest checkFolderRequest = new CheckFolderRequest(hostInfo, productPath);
                if (deploymentService.checkEmptyFolder(checkFolderRequest)) {
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, productPath));
                }
            } catch (SmbDeploymentServiceException e) {

            }
        }
    }

    /**
     * Runs `cmd.exe /C script` through the transporter with output sent to the dump alerter; the
     * stream is closed in `finally` and a close error is only logged.
     */
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String script) throws AgentServiceException {
        OutputStream outputStream = null;
        try {
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            outputStream = alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO);
            ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE, new String[]{"/C", script}, outputStream, null);

            ExecuteCommandResponse response = transporterService.executeCommand(executeCommandRequest);
            alerter.l7info("services.agent.execute.result", script, response.isOk(), response.getExitCode());

            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Builds a PowerShell expression such as `${env:TEMP}, ${env:PATH}` for names TEMP and PATH,
     * runs it and splits the output on CRLF, one element per output line. Returns null after
     * logging if anything fails.
     */
    @Override
    public String[] getEnvironmentalVariables(HostInfo hostInfo, String[] variableNames) throws AgentServiceException {
        createServices();
        StringBuilder variables = new StringBuilder();
        for (String name : variableNames) {
            if (variables.length() > 0) {
                variables.append(", ");
            }
            variables.append("${env:").append(name).append("}");
        }
        String scriptToExecute = variables.toString();
        // The stream is a `ByteArrayOutputStream`, so `toString` below decodes it with the
        // platform default charset.
        try (OutputStream outputStream = new ByteArrayOutputStream();) {
            runCommand(hostInfo, POWERSHELL_EXE, scriptToExecute, null, outputStream);
            String resultPaths = outputStream.toString();
            // The split takes a regex: `\\r\\n` matches each CR-LF pair in the PowerShell output.
            return resultPaths.split("\\r\\n");
        } catch (Throwable throwable) {
            alerter.error(throwable);
        }
        return null;

    }

    /**
     * Runs `cmd.exe /C script` followed by `args` through the private overload, with output sent
     * to the dump alerter; every failure is logged and rethrown.
     */
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String script, String[] args) throws AgentServiceException {
        createServices();
        try (OutputStream outputStream = alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
            return runCommand(hostInfo, CMD_EXE, script, args, outputStream);
        } catch (Throwable throwable) {
            alerter.error(throwable);
            throw new AgentServiceException(throwable);
        }
    }

    /**
     * The caller owns `outputStream`; it is written to but not closed here.
     */
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String script, OutputStream outputStream) throws AgentServiceException {
        try {
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE, new String[]{"/C", script}, outputStream, null);

            ExecuteCommandResponse response = transporterService.executeCommand(executeCommandRequest);
            alerter.l7info("services.agent.execute.result", script, response.isOk(), response.getExitCode());

            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }

    }

    /**
     * Runs the given executable directly with `args` as given, with no cmd.exe wrapper and no
     * `/C`; output goes to the dump alerter.
     */
    @Override
    public ExecuteCommandResponse runBinary(HostInfo hostInfo, String script, String[] args) throws AgentServiceException {
        OutputStream outputStream = null;
        try {
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            outputStream = alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO);
            ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), script, args, outputStream, null);

            ExecuteCommandResponse response = transporterService.executeCommand(executeCommandRequest);
            alerter.l7info("services.agent.execute.args.result", script, response.isOk(), response.getExitCode());

            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }


    /**
     * Runs `cmd.exe /C` with the request's script and output stream; the timeout, if given, is in
     * hours and is converted to the seconds that `setExecuteTimeout` takes.
     */
    @Override
    public ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws AgentServiceException {
        try {
            HostInfo hostInfo = request.getHostInfo();
            String script = request.getScriptPath();
            StopListener stopListener = request.getStopListener();
            Integer timeout = request.getTimeout();
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            // The transporter polls this supplier to learn of a stop; a null stop listener is
            // never stopped.
            ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE, new String[]{"/C", script}, request.getOutputStream(), () -> (stopListener != null && stopListener.isStopped()));
            if (timeout != null) {
                // e.g. timeout 2 → 2 × 60 × 60 = 7200 seconds.
                executeCommandRequest.setExecuteTimeout(timeout * 60 * 60);
            }
            ExecuteCommandResponse response = transporterService.executeCommand(executeCommandRequest);
            alerter.l7info("services.agent.execute.result", script, response.isOk(), response.getExitCode());

            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    /**
     * Runs `powershell.exe` with the arguments `/C` and the script, writing to the caller's
     * stream, which is not closed here.
     */
    @Override
    public ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, String script, OutputStream outputStream) throws AgentServiceException {
        try {
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), POWERSHELL_EXE, new String[]{"/C", script}, outputStream, null);

            ExecuteCommandResponse response = transporterService.executeCommand(executeCommandRequest);
            alerter.l7info("services.agent.execute.result", script, response.isOk(), response.getExitCode());

            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    /**
     * Uploads through the transporter connection to the agent rather than over SMB; the fully
     * qualified name keeps it apart from the SMB `UploadFileRequest` imported above.
     */
    @Override
    public void uploadStream(HostInfo hostInfo, String path, InputStream inputStream, JobStopListener stopListener) throws AgentServiceException {
        try {
            createServices();
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            com.company.product.api.plugin.features.transporter.call.UploadFileRequest uploadFileRequest =
                    new com.company.product.api.plugin.features.transporter.call.UploadFileRequest(transporterHostInfo, path, inputStream, stopListener);

            transporterService.uploadFile(uploadFileRequest);
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    /**
     * Reads a whole remote file as text over SMB; a null or empty path returns null without any
     * request.
     */
    @Override
    public String downloadText(HostInfo hostInfo, String path) throws AgentServiceException {
        createServices();

        String content = null;
        if ((path != null) && !"".equals(path)) {
            try {
                DownloadFileRequest downloadFileRequest = new DownloadFileRequest(hostInfo, new String[]{path});
                // One path is requested, so the first element of the result is its content.
                content = deploymentService.downloadFile(downloadFileRequest)[0];
            } catch (Exception e) {
                throw new AgentServiceException(e);
            }
        }
        return content;
    }

    /**
     * Copies a remote file into `os` and returns the count that the SMB download reports; a null
     * or empty path returns -1 and writes nothing.
     */
    @Override
    public int downloadToStream(HostInfo hostInfo, String path, OutputStream os) throws AgentServiceException {
        try {
            createServices();
            if ((path != null) && !"".equals(path)) {
                DownloadFileRequest downloadFileRequest = new DownloadFileRequest(hostInfo, new String[]{path});
                return deploymentService.downloadFileToOutputStream(downloadFileRequest, os);
            }
            return -1;
        } catch (Exception e) {
            throw new AgentServiceException(e);
        }

    }

    /**
     * Probes the transporter on the agent. With `skipRetries` it probes once; otherwise up to 4
     * times, waiting 30 s before each retry in two 15 s halves with a stop check between them.
     * Returns true on the first success.
     */
    private boolean testConnection(HostInfo hostInfo, StopListener stopListener, boolean skipRetries) throws AgentServiceException {

        try {
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            alerter.l7info("services.agent.ping.start", transporterHostInfo.getHost(), transporterHostInfo.getPort() + "");
            int c = 0;
            // With max 3, `c++ < max` passes for c = 0, 1 and 2, so probes run at c = 0, 1, 2 and
            // 3, four in all.
            int max = skipRetries ? 0 : 3;
            ProbeTransporterResponse response;
            do {
                assertNotStopped(stopListener);
                // wait before retrying
                if (c > 0) {
                    try {
                        Thread.sleep(1000 * 15);
                    } catch (InterruptedException e) {
                        alerter.error(e);
                    }

                    assertNotStopped(stopListener);
                    try {
                        Thread.sleep(1000 * 15);
                    } catch (InterruptedException e) {
                        alerter.error(e);
                    }
                }

                response = transporterService.probeTransporter(ProbeTransporterRequest.builder().transporter(transporterHostInfo).build());
                if (response.isAvailable()) {
                    alerter.l7info("services.agent.ping.success", transporterHostInfo.getHost(), transporterHostInfo.getPort() + "", response.getCapabilityInfo().getOs(), response.getVersion());
                    return true;
                } else {
                    alerter.l7error("services.agent.ping.failed", transporterHostInfo.getHost(), transporterHostInfo.getPort() + "", response.getError());
                }
            } while (c++ < max);

            // Reaching here means every probe failed, so the attempt ends with the TCP9445_BLOCKED
            // reason.
            if (!response.isAvailable()) {
                throw new AgentServiceException(AgentServiceConstants.REASON.TCP9445_BLOCKED);
            }
            return false;

        } catch (GenericException e) {
            alerter.l7error("services.agent.ping.exception", e.getMessage(), e.getClass().getSimpleName());
            throw new AgentServiceException(e);
        }
    }

    /**
     * Maps an SMB connection failure reason to an agent reason; INVALID_OS_CONFIGURATION becomes
     * GENERIC, any other unlisted value throws `FeatureNotSupportedException`, and a null reason
     * fails in the switch.
     */
    private AgentServiceConstants.REASON toAgentException(CheckConnectionResponse.REASON reason) {
        final AgentServiceConstants.REASON agentResaon;
        switch (reason) {
            case INVALID_CREDENTIAL:
                agentResaon = AgentServiceConstants.REASON.INVALID_CREDENTIAL;
                break;
            case CONNECTION_TIMEOUT:
                agentResaon = AgentServiceConstants.REASON.CONNECTION_TIMEOUT;
                break;
            case SMB2REQUIRED:
                agentResaon = AgentServiceConstants.REASON.SMB2_REQUIRED;
                break;
            case SHARES_DISABLED:
                agentResaon = AgentServiceConstants.REASON.SHARES_DISABLED;
                break;
            case ACCESS_DENIED:
                agentResaon = AgentServiceConstants.REASON.ACCESS_DENIED;
                break;
            case INVALID_OS_CONFIGURATION:
                agentResaon = AgentServiceConstants.REASON.GENERIC;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported reason: " + reason);

        }
        return agentResaon;
    }

    /**
     * Runs `checkservice.bat` with the app type as its argument, then always dumps its log; a
     * non-zero exit code from a run marked as failed is mapped to a reason by
     * `checkServiceExitCode`.
     */
    private void checkRequirements(HostInfo hostInfo, String appType) throws AgentServiceException {
        ExecuteCommandResponse response = null;

        try {
            response = runCommand(hostInfo, MessageFormat.format(CHECK_SERVICE_CMD_TEMPLATE, AGENT_BASE_FOLDER, appType));
        } catch (AgentServiceException ae) {
            alerter.error(ae);
        } finally {
            dumpToLog(hostInfo, CHECK_SERVICE_LOG);
        }

        if ((response != null) && response.isFailed()) {
            checkServiceExitCode(response.getExitCode());
        }
    }

    /**
     * Maps the check script's exit code to a reason and throws it: 0 passes, 6 and 1326 both mean
     * USER_NOT_ADMIN, 7 to 9 all mean FIREWALL_ENABLED, and unlisted codes become GENERIC. A null
     * code fails on unboxing.
     */
    private void checkServiceExitCode(Integer exitCode) throws AgentServiceException {
        switch (exitCode) {
            case 10:
                throw new AgentServiceException(AgentServiceConstants.REASON.POWERSHELL_2_REQUIRED);
            case 11:
                throw new AgentServiceException(AgentServiceConstants.REASON.NET_ACCESS_DENIED);
            case 12:
                throw new AgentServiceException(AgentServiceConstants.REASON.MSADWS_NOT_INSTALLED);
            case 13:
                throw new AgentServiceException(AgentServiceConstants.REASON.MSADWS_NOT_RUN);
            case 14:
                throw new AgentServiceException(AgentServiceConstants.REASON.MSADWS_DETECTION_ERROR);
            case 15:
                throw new AgentServiceException(AgentServiceConstants.REASON.UNSUPPORTED_OS);
            case 1:
                throw new AgentServiceException(AgentServiceConstants.REASON.MSISCSI_NOT_INSTALLED);
            case 2:
                throw new AgentServiceException(AgentServiceConstants.REASON.MSISCSI_NOT_RUN);
            case 3:
                throw new AgentServiceException(AgentServiceConstants.REASON.MSISCSI_DETECTION_ERROR);
            case 4:
                throw new AgentServiceException(AgentServiceConstants.REASON.NET_NOT_FOUND);
            case 5:
                throw new AgentServiceException(AgentServiceConstants.REASON.NET_DETECTION_ERROR);
            case 6:
            case 1326:
                throw new AgentServiceException(AgentServiceConstants.REASON.USER_NOT_ADMIN);
            case 7:
            case 8:
            case 9:
                throw new AgentServiceException(AgentServiceConstants.REASON.FIREWALL_ENABLED);
            case 1330:
                throw new AgentServiceException(AgentServiceConstants.REASON.WINDOWS_ERROR_1330);
            case 1385:
                throw new AgentServiceException(AgentServiceConstants.REASON.LOGON_TYPE_NOT_GRANTED);
            case 0:
                break;  // success
            default:
                throw new AgentServiceException(AgentServiceConstants.REASON.GENERIC);
        }
    }

    /**
     * Downloads a file from the agent folder over SMB and writes its text to the info log; a
     * missing file or any agent error is dropped quietly.
     */
    private void dumpToLog(HostInfo hostInfo, String fileName) {
        String content = null;
        try {
            String targetFolder = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());

            content = downloadText(hostInfo, targetFolder + BASE_PATH + fileName);
        } catch (AgentServiceException ae) {
            // dumpToLog shall not throw any exception
        }

        if (content != null) {
            alerter.l7info(content);
        }
    }

    /**
     * A null listener means no stop was requested.
     */
    private void assertNotStopped(@N StopListener stopListener) throws AgentServiceException {
        if ((stopListener != null) && stopListener.isStopped()) {
            throw new AgentServiceException(AgentServiceConstants.REASON.STOPPED);
        }
    }

    /**
     * Shared runner: prepends `/C` and the script to `args` (a null `args` leaves just those two)
     * and runs `command` with them. The timeout is raised to 24 h only when the script mentions
     * the exchange folder.
     */
    private ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, String script, String[] args, OutputStream outputStream) throws AgentServiceException {
        try {
            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
            String[] arguments = ArrayUtils.addAll(new String[]{"/C", script}, args);
            ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), command, arguments, outputStream, null);
            if (script.contains(EXCHANGE_FOLDER_NAME)) {
                executeCommandRequest.setExecuteTimeout(SCRIPT_EXECUTE_TIMEOUT);
            }
            ExecuteCommandResponse response = transporterService.executeCommand(executeCommandRequest);
            alerter.l7info("services.agent.execute.result", script, response.isOk(), response.getExitCode());

            return response;
        } catch (GenericException e) {
            throw new AgentServiceException(e);
        }
    }

    /**
     * Builds the transporter, SMB and service-control helpers together; the null check on
     * `transporterService` alone decides whether all three already exist.
     */
    private void createServices() {
        if (transporterService == null) {
            UniversalPlugin plugin = null;
            try {
                plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, new PluginLogServiceImpl(alerter, alerterDump));
            } catch (PluginServiceException e) {
                // A failure to create the plugin turns into an unchecked exception, so callers
                // that catch only `GenericException` let it through.
                throw new RuntimeException(e);
            }
            transporterService = plugin.getTransporterService();
            deploymentService = new SmbDeploymentServiceImpl();
            windowsServiceControl = new WindowsServiceControlImpl(alerter.getLogger(), alerterDump.getLogger());
        }
    }

    /**
     * Copies a local file into the remote agent folder under the same name; any failure, including
     * a missing local file, is rethrown as `SmbDeploymentServiceException`.
     */
    @Override
    public void uploadFileToAgentFolder(HostInfo hostInfo, File fileToUpload, StopListener stopListener) throws SmbDeploymentServiceException {
        String productPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost()) + "Program Files/" + PRODUCT_NAME + "/";
        String agentPath = productPath + PATH_WINDOWS_AGENT + "/";
        String targetPath = agentPath + fileToUpload.getName();
        try (InputStream in = new FileInputStream(fileToUpload)) {
            createServices();
            // `available()` is only the stream's estimate of the readable bytes and is used here
            // just for the log message.
            alerter.l7info("services.agent.file.copy", fileToUpload.getName(), targetPath, in.available());
            UploadFileRequest request = new UploadFileRequest(hostInfo, targetPath, in, stopListener);
            deploymentService.uploadFile(request);
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

}
