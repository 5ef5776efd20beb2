/*
 * Holds the settings a recovery script reads from its JSON request. The debug flag and log file
 * are serialized, while the script name only sets the name the request is uploaded under. Setters
 * return the request so calls can be chained, and escapeSpecialChars lets subclasses put values
 * into JSON text they write themselves.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The request a recovery script reads, uploaded as JSON beside the scripts under its script name.
 */
public class ScriptRequest {

    private boolean debug;

    /**
     * The file the script writes its log to.
     */
    private String logFile;

    /**
     * The name the request is uploaded under. It is not part of the request itself.
     */
    @JsonIgnore
    private String scriptName;

    public boolean isDebug() {
        return debug;
    }

    public ScriptRequest setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public String getLogFile() {
        return logFile;
    }

    public ScriptRequest setLogFile(String logFile) {
        this.logFile = logFile;
        return this;
    }

    @JsonIgnore
    public String getScriptName() {
        return scriptName;
    }

    public ScriptRequest setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return this;
    }

    /**
     * Escapes a value for a JSON string built by hand: backslash, quote and control characters.
     * Null gives an empty string.
     */
    protected String escapeSpecialChars(String value) {
        if (value == null) {
            return "";
        }
        // Eight spare characters leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 8);
        // Example: a"b\ becomes a\"b\\ and a tab becomes \t. Any other character below 0x20
        // becomes a Unicode escape of four hex digits. Everything from 0x20 up, non-ASCII
        // included, is copied unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
