/*
 * Overrides the Windows base to run the scanner once per disk, and reads infected paths from "file
 * :" lines with the shared finder.
 */
package com.company.product.services.scanserver.core.integration.windows.defender;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * The Defender command-line scanner scans one path per run, so the command runs it once for each
 * disk (joined with "&"): each run logs its own "found no threats" line when the disk is clean.
 * An infected file is listed on a "file : path" line under its threat.
 */
@Service
public class WindowsDefenderScanIntegration extends DefaultWindowsAntivirusScanIntegration {

    /**
     * Case-insensitive and anchored at the line start after optional blanks; everything after the
     * colon is the path, which the finder trims.
     */
    private static final Pattern INFECTED_FILE = Pattern.compile("^\\s*file\\s*:\\s*(.+)$", Pattern.CASE_INSENSITIVE);

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks) {
        StringBuilder command = new StringBuilder();
        for (String disk : disks) {
            if (command.length() > 0) {
                // The separator goes only between runs; cmd's "&" starts the next scan whatever
                // the previous one returned, and an empty disk list gives an empty command.
                command.append(" & ");
            }
            command.append(quote(executableFilePath));
            appendParameters(command, commandLineParameters);
            // Each run gets the full parameters and one quoted disk.
            command.append(' ').append(quote(disk));
        }
        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] lines) {
        return findInfectedFiles(lines, INFECTED_FILE);
    }
}
