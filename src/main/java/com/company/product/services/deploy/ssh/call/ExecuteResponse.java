/*
 * Holds what a remote command returned and reads it as a verdict or a number. An explicit success
 * flag, set by the side that knows the command's extra success codes, wins over the plain rule
 * that only exit code 0 succeeds.
 */
package com.company.product.services.deploy.ssh.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The exit code of a remote command and what it printed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteResponse {

    private Integer exitCode;
    private String result;
    /** Whether the exit code counts as success for the command that ran. */
    private Boolean success;

    public boolean isSuccess() {
        // Example: exit code 1 with success true succeeds, exit code 0 with success false fails,
        // and no flag with no exit code fails.
        return success != null ? success : exitCode != null && exitCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * What the command printed, read as a whole number; the default when it printed no number.
     */
    public Integer getIntResult(Integer defaultValue) {
        try {
            // Surrounding blanks and line breaks are trimmed, so "42\n" gives 42. "", "4 2" and a
            // value beyond the int range all give the default.
            return result == null ? defaultValue : Integer.valueOf(result.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * What the command printed, read as a whole number; the default when it printed no number.
     */
    public Long getLongResult(Long defaultValue) {
        try {
            return result == null ? defaultValue : Long.valueOf(result.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return "exit code " + exitCode + ": " + result; //no_translate
    }
}
