/*
 * Set once through the constructor in order result, key, exitCode. The key is kept as text.
 */
package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the key file was there or was written, with the key (hex) and the exit code of the
 * last command.
 */
@Getter
@AllArgsConstructor
public class DetectOrInjectKeyResponse {

    public enum RESULT {
        INJECTED,
        ALREADY_EXIST,
        NOT_EXIST,
        FAILURE
    }

    private RESULT result;
    private String key;
    private Integer exitCode;

    @Override
    public String toString() {
        // Leaves the key out, so a logged response shows only the outcome, for example "INJECTED
        // (exit code 0)", or "exit code null" when none was recorded.
        return result + " (exit code " + exitCode + ")"; //no_translate
    }
}
