/*
 * Uploads recovery scripts and JSON request files to a Windows or Linux host, runs them, and
 * gathers their result JSON and logs into a ScriptResponse for subclasses that drive file recovery
 * sessions. The route depends on whether the session credential has a username. With one, files go
 * over SMB for Windows or through the Linux agent service, and results are read back from
 * result.json and script.log. Without one, files go through the tenant's universal-plugin
 * transporter service, and the result JSON is cut out of the captured command output. The Linux
 * routes claim the session's running-script flag with checkRunningScript, and each execute route
 * clears that flag in its finally step. checkScriptResponse then turns a missing or failed
 * response into FileRecoveryServiceException.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Shared base for recovery services. Subclasses get the injected services through the protected
 * getters and call the protected upload, execute, check and transfer helpers; no method here is
 * abstract.
 */
public abstract class AbstractRecoveryService {

    /**
     * Resolver used to look up transporter hosts by id in getTransporterFromContext, to load
     * stored credentials in getCredential and to map hosts to plugin types in
     * transferFileFromTransporterToVmAgent.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    private PluginService pluginService;

    /**
     * Created on first use by getDeploymentService rather than injected, so read it only through
     * that getter.
     */
    private SmbDeploymentService deploymentService;

    private static final String STOP_SIGNAL = "stop.signal";
    /**
     * MessageFormat pattern in which the host replaces {0}. Every Windows SMB upload, download,
     * stop-signal and delete uses this folder, and file names are appended before or after
     * formatting.
     */
    private static final String SMB_FOLDER = "smb://{0}/C$/acme_rts/";
    protected static final String LINUX_AGENT_PATH = "/opt/acme/agent/scripts/";
    protected static final String LINUX_TRANSPORTER_PATH = "/opt/acme/transporter/scripts/";
    protected static final String WINDOWS_AGENT_PATH = "c:\\acme_rts\\";
    protected static final String REQUEST_JSON = "request.json";
    private static final String RESULT_JSON = "result.json";
    protected static final String SCRIPT_LOG = "script.log";
    protected static final String ROBOCOPY_LOG = "robocopy.log";
    /**
     * Classpath resource whose bytes are uploaded as the Linux stop.signal file by sendStopSignal.
     */
    private static final String STOP_SIGNAL_RESOURCE = "scripting/rts/file/stop.signal";
    private static final String CMD_EXE = "cmd.exe";
    private static final String BIN_SH = "/bin/sh";
    /**
     * Run through cmd.exe /C on the transporter by removeScriptsWindows on the credential-less
     * route; the del below follows it in the same loop.
     */
    private static final String REMOVE_RTS_FOLDER_CMD = "rmdir /s /q C:\\acme_rts";
    private static final String DELETE_RTS_FILES_CMD = "del movertsscriptingfiles.bat sendstopsignal.bat";

    private static final String SCRIPTS_FOLDER = "scripts";

    private static final String MOVE_RTS_SCRIPTING_FILES_SH = "movertsscriptingfiles.sh";
    private static final String ERROR_LOG = "error.log";
    private static final String FILERECOVERYSERVICE_SH = "filerecoveryservice.sh";
    private static final String MOUNT_SH = "mount.sh";
    private static final String JSON_SH = "json.sh";
    private static final String LISTFILESYSTEM_SH = "listfilesystem.sh";
    private static final String REMOVE_COMMAND = "rm";
    private static final String MOVE_RTS_SCRIPTING_FILES_BAT = "movertsscriptingfiles.bat";
    private static final String GRANT_FILE_PERMISSION = "Grant permission for %s";
    private static final String GRANT_755_PERMISSION = "chmod 755";
    private static final String SEND_STOP_SIGNAL_SH = "sendstopsignal.sh";
    private static final String SEND_STOP_SIGNAL_BAT = "sendstopsignal.bat";
    private static final String REMOVE_TEMP_SCRIPT = "Remove temporary script.";

    /**
     * Lazily built, tenant-scoped transporter service. Each tenant gets its own UniversalPlugin
     * instance on its first get(), and every plugin call in this class (executeCommand,
     * uploadFileViaAgent, batched transfers) goes through it.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {

        @Override
        protected TransporterService initialValue() {
            try {
                // The plugin log service feeds both alerters, so plugin output lands in the FLR
                // log and in the dump log.
                @SuppressWarnings("resource") PluginLogServiceImpl pluginLogService =
                        new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin
                        plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                // A plugin creation failure surfaces as an unchecked exception from get(), at
                // whichever call first needs the service for that tenant.
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    protected GenericResolver getResolver() {
        return gr;
    }

    protected Alerter getAlerter() {
        return alerter;
    }

    protected AgentService getWindowsAgentService() {
        return windowsAgentService;
    }

    protected AgentService getLinuxAgentService() {
        return linuxAgentService;
    }

    protected SmbDeploymentService getDeploymentService() {
        // Lazy creation with no other initialisation, so the first caller's thread builds the
        // instance and later calls reuse it.
        if (null == deploymentService) {
            deploymentService = new SmbDeploymentServiceImpl();
        }
        return deploymentService;
    }

    /**
     * Runs the Windows route. When the credential has a username, the agent folder is created and
     * requests and scripts go over SMB. Without one, they go through the transporter plugin. Each
     * resource flagged for execution is then run with cmd.exe on the transporter. Each run
     * overwrites the log, result and response, so the returned ScriptResponse reflects the last
     * executed script. The finally step removes the uploaded files and clears the running-script
     * flag whether or not a script failed.
     */
    protected ScriptResponse uploadAndExecuteScriptsWindows(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        try {
            // One dump stream serves every script in the loop. It is reset before each script, so
            // its text holds only the current script's output.
            try (ByteArrayOutputStream dumpStream = new ByteArrayOutputStream()) {
                // The same username test picks how results are read back after each run, so upload
                // and read-back always use the same route.
                if (request.getContext().getCredential().getUsername() != null) {
                    createAgentFolder(context.getHostInfo());
                    uploadRequests(context, request.getRequestList());
                    uploadScriptsWindows(context, request.getUploadResourceList());
                } else {
                    uploadRequestsViaAgent(context, request.getRequestList());
                    uploadScriptsWindowsViaAgent(context, request.getUploadResourceList());
                }
                for (UploadResource script : request.getUploadResourceList()) {
                    if (script.isExecute()) {
                        getAlerter().l7info("services.rts.file.script.processing1", script.getName());
                        // /C runs the command and closes the cmd.exe
                        String[] args = new String[] {"/C", script.getSystemPath()};
                        String log, result;
                        // Clearing the shared buffer here keeps one script's output from leaking
                        // into the JSON search for the next.
                        dumpStream.reset();
                        ExecuteCommandResponse response = executeCommand(context.getTransporterHostProxyInfo(), context.getTransporterHost(),
                                context.getHostInfo().getUsername(),
                                context.getHostInfo().getPassword(),
                                CMD_EXE, args, dumpStream);
                        if (context.getCredential().getUsername() != null) {
                            // SMB route: result.json is read as text, and script.log is streamed
                            // into the alerter, so log holds only the transfer summary message,
                            // not the log text.
                            result = getFileContent(context, RESULT_JSON);
                            log = transferLog(context, SCRIPT_LOG);
                        } else {
                            log = dumpStream.toString();
                            // Credential-less route: the captured console output becomes the log,
                            // and its first {"code"...} line becomes the result; an output without
                            // such a line yields an empty result.
                            result = getJsonFromContent(log);
                        }
                        scriptResponse
                                .setLog(log)
                                .setResult(result)
                                .setResponse(response);
                        if (scriptResponse.isFailed()) {
                            // On failure, the robocopy log is also streamed into the alerter for
                            // diagnosis; its summary message is discarded.
                            transferLog(context, ROBOCOPY_LOG);
                        }
                    }
                }
            }
        } catch (SmbDeploymentServiceException | GenericException e) {
            // SMB and plugin errors are not thrown. They come back as a failed response with exit
            // code -1, an empty result and the error text as log, and checkWindowsResponse maps
            // exit code -1 to the timeout message.
            scriptResponse.setLog(e.getMessage()).setResult("").setResponse(ExecuteCommandResponse.failed(-1));
            return scriptResponse;
        } catch (Throwable t) {
            getAlerter().error(t);
            // Any other failure is logged and rethrown wrapped; the finally cleanup still runs
            // first.
            throw new FileRecoveryServiceException(t);
        } finally {
            removeScriptsWindows(context);
        }
        return scriptResponse;
    }

    private void uploadScriptsWindows(AgentSessionContext context, List<UploadResource> scriptList) throws SmbDeploymentServiceException, IOException {
        HostInfo hostInfo = context.getHostInfo();
        // Every script goes into the same SMB folder under its own name, so two resources with the
        // same name overwrite each other.
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        for (UploadResource script : scriptList) {
            String path = smbPath + script.getName();
            getAlerter().l7info("services.rts.file.script.upload", script.getResourcePath(), path);
            InputStream inputStream = StreamUtils.getUploadResourceStream(script.getResourcePath());
            // available() is read before the upload because the upload consumes the stream; the
            // number is only used in the log line.
            int size = inputStream.available();
            getDeploymentService().uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
            getAlerter().l7info("services.rts.file.script.upload.data", script.getResourcePath(), size);
        }
    }

    /**
     * Uploads one classpath resource through the transporter plugin, with the bare script name as
     * target path. The vmagent or agent label only appears in the log message. A missing
     * transporter host is a GenericException, and stream errors are rethrown wrapped in a new
     * IOException.
     */
    private void uploadScriptsViaAgent(AgentSessionContext context, Credential credential, UploadResource script) throws GenericException, IOException {
            TransporterHost th = getTransporterFromContext(context);
            if (th == null) {
                throw new GenericException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
            }
            String scriptName = script.getName();
            String fullPath = script.getResourcePath();
            try (InputStream inputStream = StreamUtils.getResourceAsStream(fullPath)) {
                String folder = context.isWindows() ? "vmagent" : "agent";
                alerter.l7info("services.rts.file.script.upload", fullPath, folder + "/" + scriptName);
                int size = inputStream.available();
                uploadFileViaAgent(th, credential, inputStream, scriptName, null);
                alerter.l7info("services.rts.file.script.upload.data", fullPath, size);
            } catch (IOException t) {
                throw new IOException(t);
            }
    }

    private void uploadScriptsWindowsViaAgent(AgentSessionContext context, List<UploadResource> scriptList) throws GenericException, IOException {

        // This route has no credential, so a password-type Credential with null username and
        // password is built and passed to every upload.
        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);

        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            // Each resource is uploaded before the name check below. When
            // movertsscriptingfiles.bat is found it runs at once, so only resources earlier in the
            // list are on the host at that point.
            uploadScriptsViaAgent(context, credential, script);

            //this block executes only movertsscriptingfiles.bat

            if (scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_BAT)) {
                getAlerter().l7info("services.rts.file.script.processing1", script.toString());
                try {
                    // Runs the batch file through the Windows agent service by relative path. A
                    // failure is logged as an error and does not stop the remaining uploads.
                    ExecuteCommandResponse response = windowsAgentService.runCommand(context.getHostInfo(), ".\\" + scriptName);
                    getAlerter().l7info("services.rts.file.script.finish", MOVE_RTS_SCRIPTING_FILES_BAT, response.toString());
                } catch (AgentServiceException e) {
                    getAlerter().l7error("services.rts.file.script.finish", MOVE_RTS_SCRIPTING_FILES_BAT, e.getCause().getMessage());
                }
            }
        }
    }

    /**
     * Builds a plugin execute request for the transporter host with the given credentials, program
     * and arguments. The command's console output is written into outputStream. When a proxy
     * transporter is given, its proxy info is set on the request's host info so the plugin can
     * reach the target through it. Errors from the plugin propagate as GenericException.
     */
    public ExecuteCommandResponse executeCommand(TransporterHost proxyTransporter, TransporterHost th, String username, String password, String scriptPath,
                                                 String[] args, OutputStream outputStream) throws GenericException {
        ExecuteCommandRequest request = new ExecuteCommandRequest(PluginDtoHelperService.toPluginType(th), username, password, scriptPath,
                args, outputStream, null);
        if (proxyTransporter != null){
            request.getHostInfo().setTransporterHostProxyInfo(proxyTransporter.toTransporterHostProxyInfo());
        }
        return pluginTransporterService.get().executeCommand(request);
    }

    /**
     * Fire-and-forget variant without a proxy: the response, or the exception cause's message, is
     * only logged, and nothing is returned or thrown for a GenericException. The output stream is
     * whatever the caller passes; callers here pass a fresh buffer they never read.
     */
    public void executeCommand(TransporterHost th, String username, String password, String scriptPath, String[] args, OutputStream outputStream, String scriptName) {
        try {
            ExecuteCommandResponse response = executeCommand(null, th, username, password, scriptPath, args, outputStream);
            getAlerter().l7info("services.rts.file.script.finish", scriptName, response.toString());
        } catch (GenericException e) {
            getAlerter().l7info("services.rts.file.script.finish", scriptName, e.getCause().getMessage());
        }
    }


    /**
     * Linux variant of the agent upload. json.sh, mount.sh and movertsscriptingfiles.sh get chmod
     * 755 straight after upload. movertsscriptingfiles.sh runs in a second pass after every
     * resource is uploaded, so unlike the Windows variant it sees all files whatever their order
     * in the list.
     */
    private void uploadScriptsLinuxViaAgent(AgentSessionContext context, List<UploadResource> scriptList) throws GenericException, IOException {

        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);

        // The transporter is resolved once up front because the chmod and run commands below all
        // need it; uploadScriptsViaAgent resolves it again per resource.
        TransporterHost th = getTransporterFromContext(context);
        if (th == null) {
            throw new GenericException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            uploadScriptsViaAgent(context, credential, script);
            if (scriptName.equalsIgnoreCase(JSON_SH) ||
                    scriptName.equalsIgnoreCase(MOUNT_SH) ||
                    scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_SH)) {
                getAlerter().info(String.format(GRANT_FILE_PERMISSION, script));
                // sh -c receives the whole command as one string, e.g. "chmod 755
                // /opt/acme/agent/mount.sh" for mount.sh.
                String[] args = new String[]{"-c", GRANT_755_PERMISSION + " /opt/acme/agent/" + scriptName};
                // Username and password are the nulls above, so the command runs without
                // credentials; failures are only logged by the overload.
                executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);
            }
        }

        //this block executes only movertsscriptingfiles.sh

        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            if (scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_SH)) {
                getAlerter().l7info("services.rts.file.script.processing1", scriptName);
                // Runs the script as sh's file argument, so it needs no execute bit, though it was
                // given 755 in the first pass.
                String[] args = new String[]{"/opt/acme/agent/" + scriptName};
                executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);
            }
        }
    }

    /**
     * Picks the Linux route by the same username test as the Windows method: with a username,
     * files go through the Linux agent service; without one, through the transporter plugin.
     */
    protected ScriptResponse uploadAndExecuteScriptsLinux(ExecuteRequest request) throws FileRecoveryServiceException {
        if (request.getContext().getCredential().getUsername() != null) {
            return uploadAndExecuteScriptsLinuxViaAgentOrTransporter(request);
        } else {
            return uploadAndExecuteScriptsLinuxViaVmAgent(request);
        }
    }

    private ScriptResponse uploadAndExecuteScriptsLinuxViaVmAgent(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        // Blocks until this call owns the session's running-script flag; removeScriptsLinux in the
        // finally step releases it.
        checkRunningScript(context);
        try {
            uploadRequestsViaAgent(context, request.getRequestList());
            uploadScriptsLinuxViaAgent(context, request.getUploadResourceList());
            for (UploadResource script : request.getUploadResourceList()) {
                if (script.isExecute()) {
                    getAlerter().l7info("services.rts.file.script.processing1", script.getName());
                    // Each executed script runs as "/bin/sh <systemPath> -s" on the transporter,
                    // with no credentials.
                    String[] args = new String[] {script.getSystemPath(), "-s"};
                    String log, result;
                    // A new buffer per script, so each run's console output is searched on its
                    // own.
                    try (OutputStream dumpStream = new ByteArrayOutputStream()) {
                        ExecuteCommandResponse response = executeCommand(context.getTransporterHostProxyInfo(), context.getTransporterHost(), null, null,
                                BIN_SH, args, dumpStream);
                        if (context.getCredential().getUsername() != null) {
                            result = getFileContent(context, RESULT_JSON);
                            log = transferLog(context, SCRIPT_LOG);
                        } else {
                            log = dumpStream.toString();
                            result = getJsonFromContent(log);
                        }
                        scriptResponse
                                .setLog(log)
                                .setResult(result)
                                .setResponse(response);
                    }
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            // Cleanup runs on success and failure and also clears the running-script flag.
            removeScriptsLinux(context);
        }

        return scriptResponse;
    }

    private ScriptResponse uploadAndExecuteScriptsLinuxViaAgentOrTransporter(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        // Claims the running-script flag; the finally step below releases it without deleting the
        // uploaded files.
        checkRunningScript(context);
        try {
            uploadRequests(context, request.getRequestList());
            for (UploadResource script : request.getUploadResourceList()) {
                // The folder depends on the transporter type, so the same script goes to the
                // transporter scripts folder or the agent scripts folder.
                String path = getLinuxAgentFolderPath(context) + script.getName();
                getAlerter().l7info("services.rts.file.script.upload", script.getResourcePath(), path);
                InputStream inputStream = StreamUtils.getUploadResourceStream(script.getResourcePath());
                int size = inputStream.available();
                // Each resource is uploaded and, if flagged, run at once in list order, so an
                // executed script sees only resources uploaded before it plus the request files.
                getLinuxAgentService().uploadStream(context.getHostInfo(), path, inputStream, null);
                getAlerter().l7info("services.rts.file.script.upload.data", script.getResourcePath(), size);
                if (script.isExecute()) {
                    getAlerter().l7info("services.rts.file.script.processing1", script.toString(true));
                    // Runs through the Linux agent service with the resource's own parameters; the
                    // log is then streamed into the alerter and result.json read from the same
                    // folder.
                    ExecuteCommandResponse response = getLinuxAgentService().runCommand(context.getHostInfo(), script.getSystemPath(), script.getParametersAsArray());
                    scriptResponse
                            .setLog(transferLog(context, SCRIPT_LOG))
                            .setResult(getFileContent(context, RESULT_JSON))
                                .setResponse(response);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            context.setRunningScript(false);
        }

        return scriptResponse;
    }

    /**
     * Logs the captured log and result text, then validates the exit. The OS check uses the proxy
     * transporter's OS when the mount goes through a proxy transporter, because the script ran
     * there.
     */
    protected void checkScriptResponse(AgentSessionContext context, ScriptResponse scriptResponse) throws FileRecoveryServiceException {
        if (scriptResponse.getLog() != null) {
            getAlerter().info(scriptResponse.getLog());
        }
        if (scriptResponse.getResult() != null) {
            getAlerter().info(scriptResponse.getResult());
        }
        boolean isWindows = context.isMountToProxyTransporter() ? context.isProxyTransporterWindows() : context.isWindows();
        if (isWindows) {
            checkWindowsResponse(scriptResponse.getResponse());
        } else {
            checkLinuxResponse(scriptResponse.getResponse());
        }
    }

    private void checkLinuxResponse(ExecuteCommandResponse response) throws FileRecoveryServiceException {
        // Linux treats a missing response and any failed response alike and raises the generic
        // error.
        if (response == null || response.isFailed()) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
        }
    }

    private void checkWindowsResponse(ExecuteCommandResponse response) throws FileRecoveryServiceException {
        if (response == null) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
        }
        if (response.isFailed()) {
            // Exit code -1 is reported as a timeout. The Windows upload method also sets -1 when
            // it catches SMB and plugin errors, so those errors reach the caller with this
            // message.
            switch (response.getExitCode()) {
                case -1:
                    throw new FileRecoveryServiceException(Lang.get("services.rts.timeout.error"));

                default:
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
            }
        }
    }

    /**
     * Reads a remote text file whole. A null or empty name, and any download error, gives an empty
     * string (errors are logged), so callers cannot tell a missing file from an empty one.
     */
    private String getFileContent(AgentSessionContext context, String fileName) {
        String logContent = "";
        if (fileName == null || "".equals(fileName)) {
            return logContent;
        }

        HostInfo hostInfo = context.getHostInfo();
        try {
            if (context.isWindows()) {
                // The file name is appended before formatting, so the host replaces {0} and the
                // name follows the acme_rts folder.
                String downloadPath = MessageFormat.format(SMB_FOLDER + fileName, hostInfo.getHost());
                logContent = getWindowsAgentService().downloadText(hostInfo, downloadPath);
            } else {
                String downloadPath = getLinuxAgentFolderPath(context) + fileName;
                logContent = getLinuxAgentService().downloadText(hostInfo, downloadPath);
            }
        } catch (Exception e) {
            getAlerter().error(e);
        }

        return logContent;
    }

    /**
     * Streams a remote log file into the alerter's INFO output stream instead of returning its
     * text. It returns a localized summary with the byte count in readable form, or, for a missing
     * name or any error, a transfer-error message holding the reason.
     */
    private String transferLog(AgentSessionContext context, String fileName) {
        String errMsg;
        if (fileName == null || "".equals(fileName)) {
            errMsg = Lang.get("services.rts.log.file.not.specified");
        } else {
            HostInfo hostInfo = context.getHostInfo();
            // try-with-resources closes the alerter stream after the copy and also on failure.
            try (OutputStream os = getAlerter().getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                int transferred;
                if (context.isWindows()) {
                    String downloadPath = MessageFormat.format(SMB_FOLDER + fileName, hostInfo.getHost());
                    transferred = getWindowsAgentService().downloadToStream(hostInfo, downloadPath, os);
                } else {
                    String downloadPath = getLinuxAgentFolderPath(context) + fileName;
                    transferred = getLinuxAgentService().downloadToStream(hostInfo, downloadPath, os);
                }
                return Lang.get("services.rts.log.transferred", fileName, RenderingUtils.prettyBytes(Long.valueOf(transferred)));

            } catch (Exception e) {
                errMsg = e.getMessage();
                getAlerter().error(e);
            }
        }
        return Lang.get("services.rts.log.transfer.error", errMsg);
    }

    /**
     * Tries to claim the session's running-script flag. When another script holds it, the method
     * logs, then polls every 15 seconds. The loop ends when a later claim succeeds or when the
     * flag reads false between polls.
     */
    protected void checkRunningScript(AgentSessionContext context) {
        if (!RtsUtils.tryClaimScript(context)) {
            getAlerter().l7info("services.rts.file.script.waiting.start", context.getHostInfo().getHost());
            while (context.isRunningScript()) {
                try {
                    Thread.sleep(15_000);
                } catch (InterruptedException e) {
                    // Restores the interrupt status so callers further up can still see it; the
                    // loop itself keeps polling.
                    Thread.currentThread().interrupt();
                }
                if (RtsUtils.tryClaimScript(context)) {
                    break;
                }
            }
            getAlerter().l7info("services.rts.file.script.waiting.finish", context.getHostInfo().getHost());
        }
    }

    /**
     * Turns the virtual mount session's disk map into "key=value" strings, with both sides
     * lowercased and passed through reverseDiskId; an empty map gives an empty list. Order follows
     * the map's iteration order.
     */
    protected List<String> getDisks(AgentSessionContext context) {
        Map<String, String> diskMapping = RtsUtils.getDiskMapping(context.getVirtualMountSessionContext());
        List<String> result = new ArrayList<>();
        if (!diskMapping.isEmpty()) {
            for (String key : diskMapping.keySet()) {
                result.add(RtsUtils.reverseDiskId(key.toLowerCase()) + "=" + RtsUtils.reverseDiskId(diskMapping.get(key).toLowerCase()));
            }
        }

        return result;
    }

    /**
     * Same shape as getDisks, but the partition keys and values are used unchanged.
     */
    protected List<String> getPartitions(AgentSessionContext context) {
        Map<String, String> partitionMapping = RtsUtils.getMountedPartitionsMapping(context.getVirtualMountSessionContext());
        List<String> result = new ArrayList<>();
        if (!partitionMapping.isEmpty()) {
            for (String key : partitionMapping.keySet()) {
                result.add(key + "=" + partitionMapping.get(key));
            }
        }

        return result;
    }

    /**
     * Serializes each ScriptRequest to UTF-8 JSON and uploads it under the base name of its script
     * name, e.g. a name "dir/request.json" becomes "request.json". Windows requests go over SMB
     * after ensuring the folder exists; Linux ones go through the agent service to the transporter
     * or agent scripts folder. The first failure is logged and wrapped, and later requests are not
     * uploaded.
     */
    protected void uploadRequests(AgentSessionContext context, List<ScriptRequest> scriptRequestList) throws FileRecoveryServiceException {
        try {
            for (ScriptRequest scriptRequest : scriptRequestList) {
                String requestName = scriptRequest.getScriptName();
                InputStream is = new ByteArrayInputStream(convertRequestToJson(scriptRequest).getBytes(StandardCharsets.UTF_8));
                String folder = context.isWindows() ? MessageFormat.format(SMB_FOLDER, context.getHostInfo().getHost()) : getLinuxAgentFolderPath(context);
                getAlerter().l7info("services.rts.file.request.upload", requestName, folder, is.available());
                HostInfo hostInfo = context.getHostInfo();

                requestName = FilenameUtils.getName(requestName);
                if (context.isWindows()) {
                    // The folder check runs for every request, so this method also works when
                    // called without the Windows execute path having created the folder.
                    createAgentFolder(hostInfo);
                    getDeploymentService().uploadFile(new UploadFileRequest(hostInfo, folder + requestName, is, null));
                } else {
                    getLinuxAgentService().uploadStream(hostInfo, folder + requestName, is, null);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Transporter-plugin variant of uploadRequests with a credential-less Credential. The folder
     * label only appears in the log, and each JSON file goes under its base name. A missing
     * transporter host is raised directly, then caught below and wrapped again.
     */
    protected void uploadRequestsViaAgent(AgentSessionContext context, List<ScriptRequest> scriptRequestList) throws FileRecoveryServiceException {
        try {
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);
            TransporterHost th = getTransporterFromContext(context);
            if (th == null) {
                throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
            }
            InputStream is = null;
            for (ScriptRequest scriptRequest : scriptRequestList) {
                String requestName = scriptRequest.getScriptName();
                is = new ByteArrayInputStream(convertRequestToJson(scriptRequest).getBytes(StandardCharsets.UTF_8));
                String folder = context.isWindows() ? "vmagent" : "agent";
                getAlerter().l7info("services.rts.file.request.upload", requestName, folder, is.available());
                requestName = FilenameUtils.getName(requestName);
                uploadFileViaAgent(th, credential, is, requestName, null);
            }
            if (is != null) {
                is.close();
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Maps the transporter host and credential to plugin form and uploads the stream to targetPath
     * on the transporter. The stop check is a lambda evaluated by the plugin: with a null listener
     * it always answers false, otherwise it reflects the listener's current state.
     */
    public void uploadFileViaAgent(TransporterHost th, Credential credential, InputStream sourceInputStream,
                                   String targetPath, StopListener stopListener) throws GenericException {
        TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(th, credential);
        com.company.product.api.plugin.features.transporter.call.UploadFileRequest request =
                new com.company.product.api.plugin.features.transporter.call.UploadFileRequest(transporterHostInfo, targetPath, sourceInputStream,
                () -> stopListener != null && stopListener.isStopped(),
                com.company.product.api.plugin.features.transporter.call.UploadFileRequest.TARGET.TRANSPORTER);
        pluginTransporterService.get().uploadFile(request);
    }

    /**
     * Creates the SMB agent folder only when the check reports it absent, so repeated calls are
     * harmless.
     */
    private void createAgentFolder(HostInfo hostInfo) throws SmbDeploymentServiceException {
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        if (!getDeploymentService().checkFolder(new CheckFolderRequest(hostInfo, smbPath))) {
            getDeploymentService().createFolder(new CreateFolderRequest(hostInfo, smbPath));
        }
    }

    /**
     * A new ObjectMapper per call; the JSON field names come from ScriptRequest's bean properties.
     */
    private String convertRequestToJson(ScriptRequest request) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(request);
    }

    /**
     * Converts a credential DTO to the plugin credential type, and only PASSWORD credentials are
     * supported. When the password equals the marker string, the username and password are taken
     * from the stored Credential with the DTO's id instead of from the DTO. Any other type throws
     * FeatureNotSupportedException.
     */
    protected com.company.product.api.plugin.misc.Credential getCredential(final CredentialDto credentialDto) {
        switch (credentialDto.getType()) {
            case PASSWORD:
                if ("$FAKE_PASSWORD$".equals(credentialDto.getPassword())) {
                    Credential dbCredential = getResolver().get(Credential.class, credentialDto.getId());
                    return new com.company.product.api.plugin.misc.Credential(null, dbCredential.getUsername(), dbCredential.getPassword());
                }
                return new com.company.product.api.plugin.misc.Credential(null, credentialDto.getUsername(), credentialDto.getPassword());
            default:
                throw new FeatureNotSupportedException("not supported credentials type " + credentialDto.getType());
        }
    }

    public void sendStopSignal(NasSessionContext context) throws FileRecoveryServiceException {
        //do nothing
    }

    /**
     * Asks a running script to stop by placing stop.signal in its working folder. On Windows an
     * empty file is created over SMB; on Linux the bundled stop.signal resource is uploaded to the
     * transporter or agent scripts folder. Any failure is wrapped in FileRecoveryServiceException.
     */
    public void sendStopSignal(AgentSessionContext context) throws FileRecoveryServiceException {
        getAlerter().l7info("services.rts.file.script.stop");
        HostInfo hostInfo = context.getHostInfo();
        if (context.isWindows()) {
            String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            String file = smbPath + STOP_SIGNAL;
            try {
                getDeploymentService().createEmptyFile(new CreateFileRequest(hostInfo, file));
            } catch (Throwable t) {
                throw new FileRecoveryServiceException(t);
            }
        } else {
            try {
                String path = getLinuxAgentFolderPath(context) + STOP_SIGNAL;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(STOP_SIGNAL_RESOURCE)) {
                    linuxAgentService.uploadStream(context.getHostInfo(), path, inputStream, null);
                }
            } catch (AgentServiceException | IOException e) {
                throw new FileRecoveryServiceException(e);
            }
        }
    }


    /**
     * stop.signal is queued first, so it is on the host before the OS-specific sender script runs.
     * On Linux the sender gets chmod 755 before it is run.
     */
    public void sendStopSignalViaVmAgent(AgentSessionContext context) throws FileRecoveryServiceException {
        alerter.l7info("services.rts.file.script.stop");
        // Only the upload list of this ExecuteRequest is used; it is never passed to an execute
        // method.
        ExecuteRequest executeRequest = new ExecuteRequest()
                .addUploadResource(FileRecoveryUploadList.STOP_SIGNAL.getUploadResource());
        if (context.isWindows()) {
            executeRequest.addUploadResource(FileRecoveryUploadList.SEND_STOP_SIGNAL_BAT.getUploadResource());
        } else {
            executeRequest.addUploadResource(FileRecoveryUploadList.SEND_STOP_SIGNAL_SH.getUploadResource());
        }
        // Null credentials, as on the other credential-less routes.
        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);

        TransporterHost th = getTransporterFromContext(context);
        if (th == null) {
            throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        List<UploadResource> scriptList = executeRequest.getUploadResourceList();
        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            try {
                // An upload failure aborts the loop, so the sender script is not run if
                // stop.signal could not be uploaded.
                uploadScriptsViaAgent(context, credential, script);
            } catch (IOException | GenericException t) {
                throw new FileRecoveryServiceException(t);
            }
            if (context.isWindows()) {
                if (scriptName.equalsIgnoreCase(SEND_STOP_SIGNAL_BAT)) {
                    alerter.l7info("services.rts.file.script.processing1", script.getName());
                    try {
                        // The Windows sender runs through the agent service by relative path; its
                        // failure is only logged.
                        ExecuteCommandResponse response = windowsAgentService.runCommand(context.getHostInfo(), ".\\" + scriptName);
                        alerter.l7info("services.rts.file.script.finish", SEND_STOP_SIGNAL_BAT, response.toString());
                    } catch (AgentServiceException e) {
                        alerter.l7info("services.rts.file.script.finish", SEND_STOP_SIGNAL_BAT, e.getCause().getMessage());
                    }
                }
            } else {
                if (scriptName.equalsIgnoreCase(SEND_STOP_SIGNAL_SH)) {
                    alerter.info(String.format(GRANT_FILE_PERMISSION, scriptName));
                    String[] args = new String[]{"-c", "chmod 755 /opt/acme/agent/" + SEND_STOP_SIGNAL_SH};
                    // The chmod and the run both go through the logging overload of
                    // executeCommand, so neither failure is thrown to the caller.
                    executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);
                    alerter.l7info("services.rts.file.script.processing1", scriptName);
                    args = new String[]{"/opt/acme/agent/" + SEND_STOP_SIGNAL_SH};
                    executeCommand(th, username, password, BIN_SH, args, new ByteArrayOutputStream(), scriptName);
                }
            }
        }
    }

    /**
     * With a username, the whole SMB agent folder is deleted and errors are only logged. Without
     * one, the rmdir and del commands run through cmd.exe on the transporter. Each path, including
     * the missing-transporter early return, clears the running-script flag.
     */
    private void removeScriptsWindows(AgentSessionContext context) {
        if (context.getCredential().getUsername() != null) {
            HostInfo hostInfo = context.getHostInfo();
            String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            try {
                getDeploymentService().deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
            } catch (Throwable t) {
                getAlerter().error(t);
            }
        } else {
            TransporterHost th = getTransporterFromContext(context);
            if (th == null) {
                alerter.l7error("services.inventory.cannot.find", context.getTransporterVid());
                context.setRunningScript(false);
                return;
            }
            String[] commands = {REMOVE_RTS_FOLDER_CMD, DELETE_RTS_FILES_CMD};
            for (int i = 0; i < commands.length; i++) {
                // /C runs the command and closes the cmd.exe
                String[] args = new String[]{"/C", commands[i]};
                // Each command's name is passed as the log label, so the finish log line shows the
                // command text.
                executeCommand(th, null, null, CMD_EXE, args, new ByteArrayOutputStream(), commands[i]);
            }
        }
        context.setRunningScript(false);
    }

    /**
     * Deletes the Linux scripting files with a single rm through sh -c, e.g. "rm
     * movertsscriptingfiles.sh scripts/script.log scripts/result.json ..." ending with
     * scripts/listfilesystem.sh. The relative paths resolve in the directory the transporter runs
     * the shell in. The running-script flag is cleared even when the transporter cannot be found.
     */
    private void removeScriptsLinux(AgentSessionContext context) {
        TransporterHost th = getTransporterFromContext(context);
        if (th == null) {
            alerter.l7error("services.inventory.cannot.find", context.getTransporterVid());
            context.setRunningScript(false);
            return;
        }
        alerter.info(REMOVE_TEMP_SCRIPT);
        String command = REMOVE_COMMAND + " " + MOVE_RTS_SCRIPTING_FILES_SH + " " +
                SCRIPTS_FOLDER + "/" + SCRIPT_LOG + " " +
                SCRIPTS_FOLDER + "/" + RESULT_JSON + " " +
                SCRIPTS_FOLDER + "/" + ERROR_LOG + " " +
                SCRIPTS_FOLDER + "/" + FILERECOVERYSERVICE_SH + " " +
                SCRIPTS_FOLDER + "/" + MOUNT_SH + " " +
                SCRIPTS_FOLDER + "/" + JSON_SH + " " +
                SCRIPTS_FOLDER + "/" + REQUEST_JSON + " " +
                SCRIPTS_FOLDER + "/" + LISTFILESYSTEM_SH;
        String[] args = new String[]{"-c", command};
        // rm is the log label; the result is only logged, so a failed delete still clears the flag
        // below.
        executeCommand(th, null, null, BIN_SH, args, new ByteArrayOutputStream(), REMOVE_COMMAND);
        context.setRunningScript(false);
    }

    /**
     * Uses the transporter scripts folder only when a transporter id is set, the credential has a
     * username and the transporter host is not a VM agent. Every other case, including a null
     * transporter id, uses the agent scripts folder.
     */
    private String getLinuxAgentFolderPath(AgentSessionContext context) {
        if (context.getTransporterVid() != null && context.getCredential().getUsername()!= null &&
                !(context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT))) {
            return LINUX_TRANSPORTER_PATH;
        } else {
            return LINUX_AGENT_PATH;
        }
    }

    /**
     * Looks up the transporter host by the context's id. If the inventory reports it no longer
     * exists, the host cached in the context is used instead. Callers here treat a null result as
     * "cannot find".
     */
    private TransporterHost getTransporterFromContext(AgentSessionContext context){
        TransporterHost th;
        try {
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException e) {
            th = context.getTransporterHost();
        }
        return th;
    }

    private String getJsonFromContent(String content) {
        // Matches from the first {"code" up to the last } on the same line, since . does not cross
        // line breaks. For output `start` followed by a line `{"code":0,"msg":"ok"} done`, the
        // result is `{"code":0,"msg":"ok"}`. With no match the result is empty.
        Pattern pattern = Pattern.compile("\\{\\\"code\\\".*}");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find())
        {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * Copies the given file paths from a transporter to a VM agent into recoveryPath with the
     * given overwrite behaviour. Both hosts are converted to plugin form first, and any failure is
     * logged and wrapped in TransporterDiscoveryServiceException.
     */
    protected void transferFileFromTransporterToVmAgent(TransporterHost sourceTransporter,
                                                        TransporterHost targetVmAgent,
                                                        List<String> systemFilePaths,
                                                        List<Integer> systemFilePathTypes,
                                                        String recoveryPath,
                                                        FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour) throws TransporterDiscoveryServiceException {
        try {
            TransporterHostInfo sourceTransporterHostInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
            TransporterHostInfo targetVmAgentHostInfo = PluginDtoHelperService.toPluginType(gr, targetVmAgent);

            processTransferFileInBatches(sourceTransporterHostInfo, targetVmAgentHostInfo, systemFilePaths, systemFilePathTypes, recoveryPath, overwriteBehaviour);

        } catch (Throwable t) {
            getAlerter().error(t);
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Sends the paths in separate plugin calls of at most 10. For 23 paths the slices are [0,10),
     * [10,20) and [20,23). A failure in a later call leaves earlier batches already copied.
     */
    private void processTransferFileInBatches(TransporterHostInfo sourceTransporter,
                                              TransporterHostInfo targetVmAgent,
                                              List<String> systemFilePaths,
                                              List<Integer> systemFilePathTypes,
                                              String recoveryPath,
                                              FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour) throws GenericException {

        int batchSize = 10;
        int totalFilePaths = systemFilePaths.size();

        for (int i = 0; i < totalFilePaths; i += batchSize) {
            int endIndex = Math.min(i + batchSize, totalFilePaths);
            List<String> systemFilePathsBatch = systemFilePaths.subList(i, endIndex);
            // The type list is sliced with the same indices, so it must be at least as long as the
            // path list, or subList throws IndexOutOfBoundsException.
            List<Integer> systemFilePathTypesBatch = systemFilePathTypes.subList(i, endIndex);

            pluginTransporterService.get().transferFileFromTransporterToVmAgent(
                    new FlrCopyFileFromTransporterToVmAgentRequest(
                            sourceTransporter,
                            targetVmAgent,
                            systemFilePathsBatch,
                            systemFilePathTypesBatch,
                            recoveryPath,
                            overwriteBehaviour
                    )
            );
        }
    }
}
