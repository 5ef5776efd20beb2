/*
 * Runs file-level recovery and filesystem listing on a recovery target, either by uploading
 * scripts plus a JSON request ("request.json") and executing them, or, when the session is mounted
 * to a proxy transporter, by transferring files directly from the proxy to the target host. In
 * recover, generateRecoveryRequest collects the system paths (getFiles) and a parallel list of
 * item types (getFileTypes). recoverToLocation then picks the Windows branch (PowerShell and batch
 * resources) or the Linux branch (shell resources). checkScriptResponse turns script result codes
 * into FileRecoveryServiceException. recover never throws and reports failures inside its
 * RecoveryResponse, while listFilesystem throws FileRecoveryServiceException. The prototype scope
 * makes Spring create a fresh instance on each lookup.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.rts.core.recovery.ExecuteRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class FileRecoveryService extends AbstractRecoveryService {

    /**
     * Recovers file.
     */
    public RecoveryResponse recover(AgentSessionContext context, FileRecoveryRequest recoveryRequest) {
        // The request is logged before anything is built, so even unsupported recovery types leave
        // a trace.
        getAlerter().l7info("services.rts.file.recovery.request", recoveryRequest);
        RecoveryResponse recoveryResponse = null;
        try {
            // The script request is built before the recovery type is checked, so getFiles and
            // getFileTypes run for every request, including ones the switch below rejects.
            ExecuteRequest executeRequest = new ExecuteRequest().addScriptRequest(generateRecoveryRequest(context, recoveryRequest)).setContext(context).setPath(recoveryRequest.getPath()).setOverwriteBehaviour(recoveryRequest.getOverwriteBehaviour());
            switch (recoveryRequest.getRecoveryType()) {
                case ORIGINAL:
                case CUSTOM:
                    ScriptResponse response = recoverToLocation(executeRequest);
                    // The response is also checked inside recoverToWindows and recoverToLinux, so
                    // it passes through checkScriptResponse a second time here.
                    checkScriptResponse(context, response);
                    break;
                default:
                    // This exception is caught by the Throwable branch below, so an unsupported
                    // type yields a RecoveryResponse with a null message rather than an exception.
                    throw new FeatureNotSupportedException("not supported recovery type " + recoveryRequest.getRecoveryType());
            }
        } catch (FileRecoveryServiceException e) {
            getAlerter().error(e);
            // Only FileRecoveryServiceException carries its description back to the caller. Other
            // failures return a null message.
            recoveryResponse = new RecoveryResponse(true, Utils.getDescription(e));
        } catch (Throwable t) {
            getAlerter().error(t);
            recoveryResponse = new RecoveryResponse(true, null);
        }
        // A normal run leaves recoveryResponse null and returns a default-constructed
        // RecoveryResponse. The failure branches build one with true and an optional message.
        return (recoveryResponse == null ? new RecoveryResponse() : recoveryResponse);
    }

    private RecoveryScriptRequest generateRecoveryRequest(AgentSessionContext context, FileRecoveryRequest request) {
        RecoveryScriptRequest scriptRequest = new RecoveryScriptRequest();
        // Every recovery request turns debug on, logs to "script.log" and carries the file list
        // with its index-aligned type list.
        scriptRequest
                .setRecoveryType(request.getRecoveryType().name())
                .setOverwriteBehaviour(request.getOverwriteBehaviour().name())
                .setFiles(getFiles(context, request))
                .setFileTypes(getFileTypes(context, request))
                .setDebug(true).setLogFile("script.log");
        switch (request.getRecoveryType()) {
            case ORIGINAL:
                // ORIGINAL recovery sends the disk mapping and the mounted partitions of the
                // session, so the script can locate each file's original place.
                scriptRequest.setMapping(getDisks(context)).setMounted(getPartitions(context));
                break;
            case CUSTOM:
                scriptRequest
                        .setLocation(request.getLocation().name())
                        .setPath(context.isWindows() ? request.getPath() : request.getPath().replace('\\', '/'));
                if (request.getLocation() == FileRecoveryRequest.LOCATION.CIFS) {
                    // Only CIFS targets carry credentials, taken from the request's credential
                    // DTO.
                    scriptRequest.setCredentials(getCredential(request.getCredentialDto()));
                }
                break;
            default:
                break;
        }
        scriptRequest.setScriptName("request.json");
        return scriptRequest;
    }

    private ScriptResponse recoverToLocation(ExecuteRequest request) throws FileRecoveryServiceException {
        // On a proxy mount, the proxy transporter's OS decides the branch. Otherwise the target's
        // own OS decides.
        return (request.getContext().isMountToProxyTransporter() ? request.getContext().isProxyTransporterWindows() : request.getContext().isWindows())? recoverToWindows(request) : recoverToLinux(request);
    }

    private ScriptResponse recoverToWindows(ExecuteRequest request) throws FileRecoveryServiceException {
        try {
            ScriptResponse response;

            if(request.getContext().isMountToProxyTransporter()) {

                // convert slashes to backslashes
                RecoveryScriptRequest scriptRequest = (RecoveryScriptRequest) request.getRequestList().get(0);
                List<String> listUserSelectedFilePath = scriptRequest.getFiles();
                List<String> listUserSelectedFilePathFixed = new ArrayList<>();
                List<Integer> listSystemFilePathType = new ArrayList<>();

                for(int i = 0; i < listUserSelectedFilePath.size(); i++) {
                    // With replaceAll, the replacement "\\\\" yields one literal backslash, so
                    // "C:/Users/a.txt" becomes "C:\Users\a.txt".
                    String pathFixed = listUserSelectedFilePath.get(i).replaceAll("/", "\\\\");
                    listUserSelectedFilePathFixed.add(pathFixed);
                    // Types are copied by the same index, which relies on getFiles and
                    // getFileTypes having produced lists of equal length.
                    listSystemFilePathType.add(scriptRequest.getFileTypes().get(i));
                }

                TransporterHost targetVmAgent = request.getContext().getTransporterHost();
                TransporterHost sourceTransporter = request.getContext().getProxyTransporterHost();
                transferFileFromTransporterToVmAgent(sourceTransporter, targetVmAgent, listUserSelectedFilePathFixed, listSystemFilePathType, request.getPath(),
                        DtoHelperService.convertTo(FlrConstants.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()));

                // No script runs on this path, so a success response with code 0 is built to pass
                // the check below.
                response = new ScriptResponse().setResponse(ExecuteCommandResponse.success(0));
            } else {
                request
                        .addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_PS1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_BAT.getUploadResource().setSystemPath("c:\\vendor_rts\\"));
                if (request.getContext().getCredential().getUsername() == null) {
                    // When the session credential has no username, an extra batch file is uploaded
                    // to move all RTS scripting files.
                    request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
                }

                response = uploadAndExecuteScriptsWindows(request);
            }
            // Any failure, including one raised by this check, is logged and rethrown as
            // FileRecoveryServiceException by the catch below.
            checkScriptResponse(request.getContext(), response);
            return response;
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    private ScriptResponse recoverToLinux(ExecuteRequest request) throws FileRecoveryServiceException {
        try {
            ScriptResponse response;
            if(request.getContext().isMountToProxyTransporter()) {
                RecoveryScriptRequest scriptRequest = (RecoveryScriptRequest) request.getRequestList().get(0);
                // Linux keeps paths as given, with no slash conversion, and only copies the type
                // list index by index.
                List<String> listSystemFilePath = scriptRequest.getFiles();
                List<Integer> listSystemFilePathType = new ArrayList<>();

                for(int i = 0; i < listSystemFilePath.size(); i++) {
                    listSystemFilePathType.add(scriptRequest.getFileTypes().get(i));
                }

                TransporterHost targetVmAgent = request.getContext().getTransporterHost();
                TransporterHost sourceTransporter = request.getContext().getProxyTransporterHost();
                transferFileFromTransporterToVmAgent(sourceTransporter, targetVmAgent, listSystemFilePath, listSystemFilePathType, request.getPath(),
                        DtoHelperService.convertTo(FlrConstants.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()));

                response = new ScriptResponse().setResponse(ExecuteCommandResponse.success(0));
            } else {
                request
                        .addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.MOUNT_SH.getUploadResource());
                // The transporter script directory with "-s --physical" is used only when a
                // transporter vid and a credential username are both present and the host is not a
                // VMAGENT. Every other case uses the agent directory with "-s".
                if(request.getContext().getTransporterVid() != null && request.getContext().getCredential().getUsername() != null &&
                        !request.getContext().getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT)) {
                    request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource().addParameter("-s --physical").setSystemPath("/opt/vendor/transporter/scripts/"));
                }
                else {
                    request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource().addParameter("-s").setSystemPath("/opt/vendor/agent/scripts/"));
                }
                // As on Windows, the move-scripts resource is added only when the credential has
                // no username.
                if (request.getContext().getCredential().getUsername() == null) {
                    request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
                }
                response = uploadAndExecuteScriptsLinux(request);
            }
            checkScriptResponse(request.getContext(), response);
            return response;
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Resolves system paths of the requested items.
     */
    private List<String> getFiles(AgentSessionContext context, FileRecoveryRequest request) {
        List<String> result = new ArrayList<>();
        // Each request path adds entries by its item type: a FILE or PARTITION adds one converted
        // path, a DISK adds one entry per partition returned by convertDisk, and other types add
        // nothing.
        for (String filePath : request.getPaths()) {
            switch (RtsUtils.getItemType(filePath)) {
                case FILE:
                    result.add(RtsUtils.convertPath(context, filePath));
                    break;
                case PARTITION: {
                    result.add(RtsUtils.convertPartition(context, filePath));
                    break;
                }
                case DISK: {
                    for (String partition : RtsUtils.convertDisk(context, filePath)) {
                        result.add(partition);
                    }
                    break;
                }
            }
        }
        return result;
    }

    private List<Integer> getFileTypes(AgentSessionContext context, FileRecoveryRequest request) {
        List<Integer> result = new ArrayList<>();
        // pathObjects is read at each request path index. A disk repeats its type once per
        // partition, so the types stay aligned with the entries from getFiles.
        int i = 0;
        for (String filePath : request.getPaths()) {
            // pathObjects is read by the same index as paths, so it must hold at least as many
            // entries as there are paths. Types the switch does not cover add nothing here and
            // nothing in getFiles, so both lists stay the same length.
            Integer type = request.getPathObjects().get(i++).getType();
            switch (RtsUtils.getItemType(filePath)) {
                case FILE:
                case PARTITION:
                    result.add(type);
                    break;
                case DISK: {
                    for (String partition : RtsUtils.convertDisk(context, filePath)) {
                        result.add(type);
                    }
                    break;
                }
            }
        }
        return result;
    }

    public ListItemsResult listFilesystem(AgentSessionContext context, String path) throws FileRecoveryServiceException {
        ExecuteRequest executeRequest = new ExecuteRequest().setContext(context).addScriptRequest(generateListRequest(path));
        // Listing picks the branch from the target's own OS only, not from a proxy transporter.
        ScriptResponse response = context.isWindows() ? listFilesystemWindows(executeRequest) : listFilesystemLinux(executeRequest);
        checkScriptResponse(context, response);
        // A failed response throws with no message, after checkScriptResponse has had the chance
        // to throw a more specific one.
        if (response.isFailed())
            throw new FileRecoveryServiceException();
        List logs = response.getResult(String.class).getData();

        // A null or empty data list becomes an empty list, so ListItemsResult never receives null.
        return new ListItemsResult((logs != null && !logs.isEmpty() ? logs : (Collections.emptyList())));
    }

    private ListScriptRequest generateListRequest(String path) {
        // Only one trailing backslash is removed: "C:\" becomes "C:", and "C:\dir\\" keeps one
        // backslash.
        return new ListScriptRequest().setDebug(true).setPath(path.endsWith("\\") ? path.substring(0, path.length() - 1) : path).setLogFile("script.log").setScriptName("request.json");
    }

    private ScriptResponse listFilesystemWindows(ExecuteRequest request) throws FileRecoveryServiceException {

        ScriptResponse response;
        AgentSessionContext context = request.getContext();
        // This check runs before the try, so if it throws, the finally below does not run.
        checkRunningScript(context);

        try {
            request
                    .addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_PS1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_BAT.getUploadResource().setSystemPath("c:\\vendor_rts\\"));
            if (request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
            }
            response = uploadAndExecuteScriptsWindows(request);
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            // The running-script flag is cleared whether the upload succeeds or fails.
            context.setRunningScript(false);
        }

        return response;
    }

    private ScriptResponse listFilesystemLinux(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse response;
        AgentSessionContext context = request.getContext();
        try {
            request
                    .addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_SH.getUploadResource().
                            addParameter(context.getTransporterVid() != null && context.getCredential().getUsername() != null ? "-s --physical" : "-s").
                            setSystemPath(context.getTransporterVid() != null && context.getCredential().getUsername() != null &&
                                !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT) ? "/opt/vendor/transporter/scripts/" : "/opt/vendor/agent/scripts/"));
            if (request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
            }
            response = uploadAndExecuteScriptsLinux(request);
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }

        return response;
    }

    @Override
    protected void checkScriptResponse(AgentSessionContext context, ScriptResponse scriptResponse) throws FileRecoveryServiceException {
        // The base class checks the response first; the codes below are examined only when a
        // result is present.
        super.checkScriptResponse(context, scriptResponse);
        if (scriptResponse.getResult() != null) {
            ScriptResponseData<Object> responseData = scriptResponse.getResult(Object.class);
            if (responseData.isSuccess())
                return;
            switch (responseData.getCode()) {
                // Code 3 maps to the localized location error.
                case 3:
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.location"));
                case 12:
                    StringBuilder sb = new StringBuilder();
                    // Code 12 logs each warning and joins them with newlines, so warnings
                    // ["a","b"] produce the message "a\nb". An empty warning array gives an empty
                    // message.
                    for (int i = 0, n = 0; i < responseData.getWarnings().length; i++) {
                        String errMessage = responseData.getWarnings()[i];
                        getAlerter().error(errMessage);
                        sb.append(n++ > 0 ? '\n' : "").append(errMessage);
                    }
                    throw new FileRecoveryServiceException(sb.toString());
                default:
                    // Any other code reports the script's own message through the general
                    // localized error.
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error.argument", responseData.getMessage()));
            }
        }
    }
}
