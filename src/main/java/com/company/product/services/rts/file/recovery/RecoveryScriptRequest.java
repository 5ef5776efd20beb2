/*
 * Holds the parameters of a file recovery script request as a fluent builder: every setter stores
 * its value and returns the same object, so calls can be chained. Credentials are not kept as a
 * Credential object; setCredentials turns them at once into a Base64-encoded JSON string, and that
 * string is what getCredentials returns. The debug and log-file setters inherited from
 * ScriptRequest are overridden only to return this subclass type, so chaining keeps working.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RecoveryScriptRequest extends ScriptRequest {

    private String recoveryType;
    private String overwriteBehaviour;
    private List<String> files;
    private List<Integer> fileTypes;
    private List<String> mounted;
    private List<String> mapping;
    private String location;
    private String path;
    /**
     * Base64 text of a JSON object with user and key members, built by setCredentials; null until
     * that setter is called.
     */
    private String credentials;

    public String getRecoveryType() {
        return recoveryType;
    }

    public RecoveryScriptRequest setRecoveryType(String recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public String getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public RecoveryScriptRequest setOverwriteBehaviour(String overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public List<String> getMounted() {
        return mounted;
    }

    public RecoveryScriptRequest setMounted(List<String> mounted) {
        this.mounted = mounted;
        return this;
    }

    public List<String> getMapping() {
        return mapping;
    }

    public RecoveryScriptRequest setMapping(List<String> mapping) {
        this.mapping = mapping;
        return this;
    }

    public List<String> getFiles() {
        return files;
    }

    public RecoveryScriptRequest setFiles(List<String> files) {
        this.files = files;
        return this;
    }

    public List<Integer> getFileTypes() {
        return fileTypes;
    }

    public RecoveryScriptRequest setFileTypes(List<Integer> fileTypes) {
        this.fileTypes = fileTypes;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public RecoveryScriptRequest setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getPath() {
        return path;
    }

    public RecoveryScriptRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getCredentials() {
        return credentials;
    }

    public RecoveryScriptRequest setCredentials(Credential credentials) {
        // Backslashes in the user name become forward slashes before encoding, so a user name
        // given as corp\svc is stored as corp/svc. A null credential or a null user name fails
        // here with a NullPointerException.
        this.credentials = convertToBase64(credentials.getUsername().replace('\\', '/'), credentials.getPassword());
        return this;
    }

    @Override
    public RecoveryScriptRequest setDebug(boolean debug) {
        // Narrows the parent's return type for chaining; the cast throws ClassCastException if the
        // parent setter returns anything other than a RecoveryScriptRequest.
        return (RecoveryScriptRequest)super.setDebug(debug);
    }

    @Override
    public RecoveryScriptRequest setLogFile(String logFile) {
        return (RecoveryScriptRequest)super.setLogFile(logFile);
    }

    /**
     * Builds the text {"user":"...","key":"..."} with both values passed through
     * escapeSpecialChars first. It then Base64-encodes the bytes of that text and returns the
     * encoded bytes as a String.
     */
    private String convertToBase64(String username, String password) {
        StringBuilder sb = new StringBuilder()
                .append("{").append("\"user\":\"").append(escapeSpecialChars(username)).append("\",")
                .append("\"key\":\"").append(escapeSpecialChars(password)).append("\"}");

        byte[] bytesEncoded = Base64.encodeBase64(sb.toString().getBytes());
        return new String(bytesEncoded);
    }

}
