/*
 * Shared Windows base: buildScanCommand puts every disk on one command line. Subclasses build
 * their own commands or parse their own logs with the static helpers appendParameters, quote and
 * findInfectedFiles.
 */
package com.company.product.services.scanserver.core.integration.windows;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;

import java.util.List;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Windows scanner that takes every disk on one command line: the quoted executable, the
 * configured parameters, then each disk's mount point quoted. Subclasses read their own scan log.
 */
public abstract class DefaultWindowsAntivirusScanIntegration implements AntivirusScanIntegration {

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks) {
        StringBuilder command = new StringBuilder(quote(executableFilePath));
        appendParameters(command, commandLineParameters);
        for (String disk : disks) {
            // For example, executable C:\av\scan.exe, parameters " /q " and disks E:\ and F:\ give
            // "C:\av\scan.exe" /q "E:\\" "F:\\".
            command.append(' ').append(quote(disk));
        }
        return command;
    }

    /**
     * The paths that the pattern's first group finds in the log lines, each once, in log order.
     */
    protected static Set<String> findInfectedFiles(String[] lines, Pattern pattern) {
        Set<String> infectedFiles = new LinkedHashSet<>();
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            // find() matches anywhere in a line; repeated paths are kept once, in first-seen
            // order.
            if (matcher.find()) {
                infectedFiles.add(matcher.group(1).trim());
            }
        }
        return infectedFiles;
    }

    protected static void appendParameters(StringBuilder command, String commandLineParameters) {
        // Trimmed and added unquoted, so null or blank parameters add nothing and the rest stay
        // separate arguments.
        if (commandLineParameters != null && !commandLineParameters.trim().isEmpty()) {
            command.append(' ').append(commandLineParameters.trim());
        }
    }

    /**
     * Quotes a path for the command line. Backslashes right before the closing quote are doubled,
     * so "E:\" stays the root of E: instead of escaping the quote.
     */
    protected static String quote(String path) {
        int trailing = 0;
        // Counts backslashes from the end; the length bound stops the loop when the whole path is
        // backslashes.
        while (trailing < path.length() && path.charAt(path.length() - 1 - trailing) == '\\') {
            trailing++;
        }
        StringBuilder quoted = new StringBuilder("\"").append(path);
        // For example, E:\ has one trailing backslash, so the result is "E:\\" with its quotes; an
        // empty path gives just a pair of quotes.
        for (int i = 0; i < trailing; i++) {
            quoted.append('\\');
        }
        return quoted.append('"').toString();
    }
}
