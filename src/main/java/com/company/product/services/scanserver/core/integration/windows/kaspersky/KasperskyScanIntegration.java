/*
 * Turns the lines of a Kaspersky console scan report into a set of infected file paths by handing
 * this class's line pattern to the shared findInfectedFiles of the Windows base integration.
 */
package com.company.product.services.scanserver.core.integration.windows.kaspersky;

import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Kaspersky's console scanner reports an infected object as its path followed by "detected" (or
 * "suspicion") and the threat's name.
 */
@Service
public class KasperskyScanIntegration extends DefaultWindowsAntivirusScanIntegration {

    /**
     * The path must start with a drive letter, a colon and a backslash, and it may not contain a
     * tab. The lazy match lets the path hold spaces: in "C:\tmp\a b.exe  detected  X", group 1 is
     * "C:\tmp\a b.exe".
     */
    private static final Pattern INFECTED_FILE = Pattern.compile("([A-Za-z]:\\\\[^\\t]*?)\\s+(detected|suspicion)\\s+", Pattern.CASE_INSENSITIVE);

    @Override
    public Set<String> getInfectedFiles(String[] lines) {
        return findInfectedFiles(lines, INFECTED_FILE);
    }
}
