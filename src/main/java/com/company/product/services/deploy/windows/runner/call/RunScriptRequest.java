/*
 * Filled by the caller through chained setters and read by InstallRunnerService.runScript; only
 * the product name is fixed at construction.
 */
package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A script to run on a Windows host through the install runner: the script's path on the host, the
 * SMB folder the runner was uploaded to, and how long the script may take, in milliseconds. The
 * product's name names the runner's service.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunScriptRequest {

    private final String productName;
    private HostInfo hostInfo;
    private String scriptName;
    private String targetPath;
    /**
     * A value of 0 or less makes runScript use its ten-minute default.
     */
    private int timeout;

    public RunScriptRequest(String productName) {
        this.productName = productName;
    }
}
