/*
 * Built by InstallRunnerService.runScript. SUCCESS carries the script's exit code with an empty
 * reason, while FAIL and TIMEOUT carry -1 and a reason text.
 */
package com.company.product.services.deploy.windows.runner.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How a script run on a Windows host ended: whether the run itself worked, the script's exit code
 * and, when it did not work, why.
 */
@Getter
@AllArgsConstructor
public class ExitCodeInfo {

    public enum RESULT {
        /** The script ran to its end; its exit code tells how it went. */
        SUCCESS,
        /** The script could not be run. */
        FAIL,
        /** The script did not end in the time it was given. */
        TIMEOUT
    }

    private final RESULT result;
    /**
     * On SUCCESS this may be any value, including non-zero.
     */
    private final long scriptExitCode;
    private final String reason;
}
