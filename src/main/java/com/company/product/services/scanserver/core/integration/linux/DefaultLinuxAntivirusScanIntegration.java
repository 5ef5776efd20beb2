/*
 * Shared Linux base: buildScanCommand assembles one shell command for all disks, and
 * getInfectedFiles runs each log line through the pattern a subclass supplies. Subclasses only
 * choose that pattern.
 */
package com.company.product.services.scanserver.core.integration.linux;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Linux scanner: the disks are mounted under the folder of the program that runs the scan, the
 * agent when the host was given with credentials and the transporter otherwise. The command is
 * the executable, the configured parameters and each disk's full path, single-quoted.
 */
public abstract class DefaultLinuxAntivirusScanIntegration implements AntivirusScanIntegration {

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks) {
        // If either credential is missing, the transporter folder is used; an empty but non-null
        // username still counts as given.
        String prefix = hostInfo.getUsername() == null || hostInfo.getPassword() == null
                ? ScanServerServiceConstants.TRANSPORTER_FOLDER : ScanServerServiceConstants.AGENT_FOLDER;
        StringBuilder command = new StringBuilder(quote(executableFilePath));
        if (commandLineParameters != null && !commandLineParameters.trim().isEmpty()) {
            // The parameters are added unquoted, so the shell splits them into separate arguments.
            command.append(' ').append(commandLineParameters.trim());
        }
        for (String disk : disks) {
            // Each disk becomes prefix, slash and disk name, quoted as a single argument.
            command.append(' ').append(quote(prefix + "/" + disk));
        }
        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] lines) {
        Set<String> infectedFiles = new LinkedHashSet<>();
        for (String line : lines) {
            Matcher matcher = getInfectedFilePattern().matcher(line);
            // find() matches anywhere in the line unless the pattern is anchored; a path found on
            // several lines is kept once, in first-seen order.
            if (matcher.find()) {
                infectedFiles.add(matcher.group(1).trim());
            }
        }
        return infectedFiles;
    }

    /**
     * The log line pattern of an infected file; group 1 is its path.
     */
    protected abstract Pattern getInfectedFilePattern();

    private static String quote(String value) {
        // Closes the quote, adds an escaped quote and reopens, so it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
