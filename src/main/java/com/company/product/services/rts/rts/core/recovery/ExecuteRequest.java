/*
 * Mutable holder for one recovery execution: a session context, a target path, an overwrite
 * behaviour, and two lists of upload resources and script requests. Setters and adders return the
 * same instance so calls can be chained.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;

import java.util.ArrayList;
import java.util.List;

public class ExecuteRequest {

    private AgentSessionContext context;
    private List<UploadResource> uploadResourceList;
    private List<ScriptRequest> requestList;
    private FileRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private String path;

    public AgentSessionContext getContext() {
        return context;
    }

    public ExecuteRequest setContext(AgentSessionContext context) {
        this.context = context;
        return this;
    }

    public List<UploadResource> getUploadResourceList() {
        // The list is created on first access, so this getter never returns null and callers may
        // add to the returned list directly; it hands back the live list, not a copy.
        if( null ==  uploadResourceList){
            uploadResourceList = new ArrayList<>();
        }
        return uploadResourceList;
    }

    /**
     * Appends through the getter so the list exists first; null and duplicate entries are accepted
     * as given.
     */
    public ExecuteRequest addUploadResource(UploadResource resource) {
        getUploadResourceList().add(resource);
        return this;
    }

    public List<ScriptRequest> getRequestList() {
        if( null ==  requestList){
            requestList = new ArrayList<>();
        }
        return requestList;
    }

    /**
     * Same lazy path as uploads, and script requests keep the order in which they were added.
     */
    public ExecuteRequest addScriptRequest(ScriptRequest request) {
        getRequestList().add(request);
        return this;
    }

    public String getPath() {
        return path;
    }

    public ExecuteRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public FileRecoveryRequest.OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public ExecuteRequest setOverwriteBehaviour(FileRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }
}
