/*
 * Describes a script copied to a recovery target and, for an executed script, the names of the
 * three files it exchanges with the caller. The constructor fixes everything except the
 * parameters. create() gives an upload-only script with no folder and no file names, and
 * createWithFileParamsJson() gives an executed script whose file names carry the session uuid.
 * ScriptRequest reads those names to build the JSON request, while getCommandLine() and
 * getParametersForScript() give the command and its arguments in the target's path form.
 */
package com.company.product.services.rts.util;

import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * A script run on, or uploaded to, a recovery target, and the files it reads its request from and
 * writes its protocol and response to.
 */
public class RecoveryScript {

    /**
     * Appended to the script's base name; the constructor shows a worked name.
     */
    private static final String REQUEST_SUFFIX = "_request.json";
    private static final String PROTOCOL_SUFFIX = "_protocol.log";
    private static final String RESPONSE_SUFFIX = "_response.json";
    /**
     * Printed in place of each added parameter when toString hides them.
     */
    private static final String HIDDEN_PARAMETER = "***";

    /**
     * The script as a class path resource, e.g. "scripting/uor/assignletters.bat".
     */
    private final File file;

    private final boolean execute;

    /**
     * The folder the script runs from on the target, e.g. "c:/acme_uor/". Null for scripts that
     * are only uploaded.
     */
    private final String scriptFolder;

    /**
     * Added parameters, passed on unchanged after the request file path; unlike UploadResource,
     * they are not split on blanks.
     */
    private final List<String> parameters = new ArrayList<>();

    /**
     * The three file names are bare names without a folder, and all are null when the script is
     * not executed.
     */
    private final String requestFileName;

    private final String protocolFileName;

    private final String responseFileName;

    private RecoveryScript(String resourcePath, String scriptFolder, boolean execute, String fileSuffix) {
        this.file = new File(resourcePath);
        this.scriptFolder = scriptFolder;
        this.execute = execute;
        // getBaseName drops the folder and the extension: "scripting/uor/assignletters.bat" with
        // suffix "abc" gives "assignletters_abc", hence "assignletters_abc_request.json". A null
        // suffix leaves "assignletters".
        String baseName = FilenameUtils.getBaseName(resourcePath) + (fileSuffix == null ? "" : "_" + fileSuffix);
        this.requestFileName = execute ? baseName + REQUEST_SUFFIX : null;
        this.protocolFileName = execute ? baseName + PROTOCOL_SUFFIX : null;
        this.responseFileName = execute ? baseName + RESPONSE_SUFFIX : null;
    }

    /**
     * A script that is only uploaded beside the executed one, such as a module it loads.
     */
    public static RecoveryScript create(String resourcePath) {
        return new RecoveryScript(resourcePath, null, false, null);
    }

    /**
     * A script that is run from the folder given. Its first parameter is the path of the request
     * file (JSON) that is uploaded with it; the protocol and response files it writes there are
     * named after the script and the session, so sessions on one host do not share them.
     */
    public static RecoveryScript createWithFileParamsJson(String resourcePath, String scriptFolder, AgentSessionContext context) {
        return new RecoveryScript(resourcePath, scriptFolder, true, context.getUuid());
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isExecute() {
        return execute;
    }

    public String getRequestFileName() {
        return requestFileName;
    }

    public String getProtocolFileName() {
        return protocolFileName;
    }

    public String getResponseFileName() {
        return responseFileName;
    }

    public RecoveryScript addParameter(String parameter) {
        parameters.add(parameter);
        return this;
    }

    /**
     * The script's path on the target, in the target's (Windows) form.
     */
    public String getCommandLine() {
        // Only the file name is kept from the resource path, so folder "c:/scripts/" with
        // "scripting/uor/assignletters.bat" gives "c:\scripts\assignletters.bat".
        return toTargetPath(getName());
    }

    /**
     * The request file path first, then the parameters added.
     */
    public String[] getParametersForScript() {
        List<String> result = new ArrayList<>(parameters.size() + 1);
        // Only executed scripts have a request file, so an upload-only script gets just its added
        // parameters.
        if (requestFileName != null) {
            result.add(toTargetPath(requestFileName));
        }
        result.addAll(parameters);
        return result.toArray(new String[0]);
    }

    private String toTargetPath(String fileName) {
        // Forward slashes in the folder become backslashes. The folder is joined directly, so it
        // must end with a separator; with no folder the bare name is returned.
        return (scriptFolder == null ? "" : scriptFolder.replace('/', '\\')) + fileName;
    }

    /**
     * @param hideParameters true to mask the added parameters (they may hold credentials), as in
     *                       logs
     */
    public String toString(boolean hideParameters) {
        List<String> shown = new ArrayList<>(parameters.size());
        for (String parameter : parameters) {
            shown.add(hideParameters ? HIDDEN_PARAMETER : parameter);
        }
        return "RecoveryScript{" +
                "file=" + file.getPath() +
                ", execute=" + execute +
                ", folder=" + scriptFolder +
                ", request=" + requestFileName +
                ", parameters=" + shown +
                '}';
    }

    @Override
    public String toString() {
        // Hides parameters by default, so plain string concatenation in logs does not print them.
        return toString(true);
    }
}
