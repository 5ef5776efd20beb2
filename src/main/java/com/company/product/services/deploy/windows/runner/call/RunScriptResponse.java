/*
 * Returned by InstallRunnerService.runScript on every path that does not throw; the output is read
 * even when the script timed out.
 */
package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How a script run ended, and what it wrote to its output (null when nothing was read).
 */
@Getter
@AllArgsConstructor
public class RunScriptResponse {

    private final ExitCodeInfo exitCodeInfo;
    private final String output;
}
