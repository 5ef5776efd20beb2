/*
 * Carries the names of the protocol and response files that an executed RecoveryScript writes.
 * toJson() serializes them into the request file named by getFileName(). The names are copied once
 * in the constructor, so build the request from a fully created script.
 */
package com.company.product.services.rts.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The request a recovery script reads: written as JSON to the file named by the script and
 * uploaded beside it.
 */
public class ScriptRequest {

    /**
     * Kept out of the JSON; the caller uses it to name the uploaded file.
     */
    @JsonIgnore
    private final String fileName;

    /**
     * The file the script writes its protocol to.
     */
    private final String protocolFile;

    /**
     * The file the script writes its response to.
     */
    private final String responseFile;

    public ScriptRequest(RecoveryScript script) {
        this.fileName = script.getRequestFileName();
        this.protocolFile = script.getProtocolFileName();
        this.responseFile = script.getResponseFileName();
    }

    /**
     * The name of the request file, the first parameter of the script.
     */
    public String getFileName() {
        return fileName;
    }

    public String getProtocolFile() {
        return protocolFile;
    }

    public String getResponseFile() {
        return responseFile;
    }

    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Turns Jackson's checked failure into an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
