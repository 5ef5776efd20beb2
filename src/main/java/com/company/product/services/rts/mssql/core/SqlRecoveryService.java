/*
 * Runs Microsoft SQL Server recoveries through an agent session. listDatabases reads the databases
 * found when the savepoint was mounted and records each one in the agent session under its path;
 * recover builds a script request from the caller's request, uploads the shared modules with the
 * SQL scripts, runs them on a Windows agent and turns the script's answer into a RecoveryResponse.
 * SqlRecoveryScriptRequest carries the settings the script reads, with enums passed by name and
 * share credentials Base64 encoded.
 */
package com.company.product.services.rts.mssql.core;

import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.rts.core.recovery.ExecuteRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Component;

/**
 * Microsoft SQL Server recovery through an agent session: the databases of the mounted savepoint,
 * and their recovery by the SQL recovery script on the machine of the agent.
 */
@Component
public class SqlRecoveryService extends AbstractRecoveryService {

    private static final String SQL_FOLDER = "scripting/rts/sql/";
    private static final String SQL_RECOVERY_SERVICE_PS1 = "sqlrecoveryservice.ps1";
    private static final String SQL_RECOVERY_SERVICE_BAT = "sqlrecoveryservice.bat";

    /**
     * The SQL Server databases found in the virtual mount session of the agent session; each is
     * also recorded in the agent session under its path, where recoveries look it up.
     */
    public List<DatabaseInfo> listDatabases(AgentSessionContext context, String instance) throws RtsItemRecoveryServiceException {
        VirtualMountSessionContext virtualMountSessionContext = context.getVirtualMountSessionContext();
        // Without a virtual mount session there is no mounted savepoint to read, so this fails
        // instead of returning an empty list.
        if (virtualMountSessionContext == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", context.getUuid()));
        }
        VirtualMountOpenResult openResult = RtsUtils.findOpenOperationResult(virtualMountSessionContext);
        List<DatabaseInfo> result = new ArrayList<>();
        // A session whose open result is missing or lists no databases yields an empty list, and
        // no info message is logged.
        if (openResult == null || openResult.getDatabases() == null) {
            return result;
        }
        for (VirtualMountFile file : openResult.getDatabases()) {
            // Example: a file named sales.mdf at /db gives the key /db/sales.mdf and the database
            // name sales, because getBaseName drops both the folder and the extension.
            String path = file.getPath() + "/" + file.getName();
            DatabaseInfo info = new DatabaseInfo(FilenameUtils.getBaseName(file.getName()), path);
            context.addDatabaseInfo(path, info);
            result.add(info);
        }
        getAlerter().l7info("services.rts.sql.databases", context.getUuid(), instance, result.size());
        return result;
    }

    /**
     * Recovers databases, tables or records from the mounted savepoint to the SQL Server of the
     * agent's machine, or exports them, by running the SQL recovery script there. Never throws:
     * a failure is returned as a failed response with its reason.
     */
    public RecoveryResponse recover(AgentSessionContext context, SqlRecoveryRequest request) {
        getAlerter().l7info("services.rts.sql.recovery.request", request);
        try {
            // Non-Windows agents are rejected by throwing inside the try, so the caller still gets
            // a failed response carrying the localized message instead of an exception.
            if (!context.isWindows()) {
                throw new FeatureNotSupportedException(Lang.get("services.rts.sql.windows.only"));
            }
            // The uploads are the two shared PowerShell modules, the SQL PowerShell script and its
            // bat launcher, which is the only one marked to run and is placed under
            // WINDOWS_AGENT_PATH.
            ExecuteRequest executeRequest = new ExecuteRequest()
                    .setContext(context)
                    .setPath(request.getExportPath())
                    .addScriptRequest(generateRecoveryRequest(context, request))
                    .addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                    .addUploadResource(new UploadResource(SQL_RECOVERY_SERVICE_PS1, SQL_FOLDER, false))
                    .addUploadResource(new UploadResource(SQL_RECOVERY_SERVICE_BAT, SQL_FOLDER, true).setSystemPath(WINDOWS_AGENT_PATH));
            // When the session credential has no username, the script that moves the scripting
            // files is uploaded as well.
            if (context.getCredential().getUsername() == null) {
                executeRequest.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
            }
            ScriptResponse response = uploadAndExecuteScriptsWindows(executeRequest);
            // checkScriptResponse runs before the result is read; a response with no result at all
            // counts as success.
            checkScriptResponse(context, response);
            if (response.getResult() != null) {
                ScriptResponseData<Object> data = response.getResult(Object.class);
                // A script that reports failure becomes a failed response that wraps its message
                // in a localized text, not an exception.
                if (!data.isSuccess()) {
                    return new RecoveryResponse(true, Lang.get("services.rts.file.general.error.argument", data.getMessage()));
                }
            }
            return new RecoveryResponse();
        } catch (Throwable t) {
            getAlerter().error(t);
            return new RecoveryResponse(true, Utils.getDescription(t));
        }
    }

    /**
     * Enums become their names; the instance is the request's custom one when set and the
     * session's otherwise.
     */
    private SqlRecoveryScriptRequest generateRecoveryRequest(AgentSessionContext context, SqlRecoveryRequest request) {
        SqlRecoveryScriptRequest scriptRequest = new SqlRecoveryScriptRequest();
        scriptRequest.setScope(name(request.getScope()));
        scriptRequest.setRecoveryLevel(name(request.getRecoveryLevel()));
        scriptRequest.setLocation(name(request.getLocation()));
        scriptRequest.setOverwriteBehaviour(name(request.getOverwriteBehaviour()));
        scriptRequest.setExportType(name(request.getExportType()));
        scriptRequest.setExportPath(request.getExportPath());
        scriptRequest.setTargetDatabase(request.getTargetDatabase());
        scriptRequest.setInstance(request.getCustomInstance() != null ? request.getCustomInstance() : context.getInstance());
        // the items are given by their paths in the session; the script gets their files on the
        // agent's machine
        scriptRequest.setItems(RtsUtils.getAbsoluteFilePaths(request.getPaths(), context));
        // Share credentials are set only for a CIFS location that has a credential; otherwise they
        // stay null.
        if (request.getLocation() == SqlRecoveryRequest.LOCATION.CIFS && request.getCredentialDto() != null) {
            scriptRequest.setCredentials(getCredential(request.getCredentialDto()));
        }
        // Every SQL recovery runs with debug on and uses the base class's log file and script name
        // constants.
        scriptRequest.setDebug(true).setLogFile(SCRIPT_LOG).setScriptName(REQUEST_JSON);
        return scriptRequest;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /**
     * The request of the SQL recovery script.
     */
    @Getter
    @Setter
    public static class SqlRecoveryScriptRequest extends ScriptRequest {

        private String scope;
        private String recoveryLevel;
        private String location;
        private String overwriteBehaviour;
        private String exportType;
        private String exportPath;
        private String targetDatabase;
        private String instance;
        private List<String> items;
        /**
         * Base64 text of a small JSON object holding the share user and key, set only through
         * setCredentials.
         */
        private String credentials;

        /**
         * Keeps the user and key of a share, encoded as the scripts expect.
         */
        public void setCredentials(com.company.product.api.plugin.misc.Credential credential) {
            // Backslashes in the user are turned into forward slashes before escaping, so
            // DOMAIN\admin is sent as DOMAIN/admin; the key is only escaped.
            String json = "{\"user\":\"" + escapeSpecialChars(credential.getUsername() == null ? null : credential.getUsername().replace('\\', '/'))
                    + "\",\"key\":\"" + escapeSpecialChars(credential.getPassword()) + "\"}";
            // The JSON is encoded as UTF-8 bytes and then as Base64, which keeps quotes and other
            // special characters out of the script request.
            this.credentials = new String(Base64.encodeBase64(json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        }
    }
}
