package com.company.product.services.scanserver.core.integration;

import com.company.product.services.deploy.smb.model.HostInfo;

import java.util.List;
import java.util.Set;

/**
 * What differs between the antivirus products a scan server may run: the command line that scans
 * the mounted disks, and how the scan log names the infected files. Looked up by
 * CommonConstants.ANTIVIRUS_TYPE.
 */
public interface AntivirusScanIntegration {

    /**
     * The command that scans the given disks (mount points on the scan server) with the product's
     * executable and the configured parameters.
     */
    StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks);

    /**
     * The paths of the infected files that the scan log lines report, each once, in log order.
     */
    Set<String> getInfectedFiles(String[] lines);
}
