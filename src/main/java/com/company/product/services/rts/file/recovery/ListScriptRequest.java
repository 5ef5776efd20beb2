/*
 * Request of the folder-listing script, carrying the folder path on top of the ScriptRequest
 * fields, with every setter returning this list request so that calls chain.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

/**
 * Request data of the script that lists a folder of the recovery target. Setters return this.
 */
public class ListScriptRequest extends ScriptRequest {

    /**
     * The folder to list on the recovery target.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public ListScriptRequest setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * The overrides only narrow the return type by casting what the base setter returns, so a
     * chain that starts with setPath keeps the ListScriptRequest type throughout.
     */
    @Override
    public ListScriptRequest setDebug(boolean debug) {
        return (ListScriptRequest) super.setDebug(debug);
    }

    @Override
    public ListScriptRequest setLogFile(String logFile) {
        return (ListScriptRequest) super.setLogFile(logFile);
    }

    @Override
    public ListScriptRequest setScriptName(String scriptName) {
        return (ListScriptRequest) super.setScriptName(scriptName);
    }
}
