/*
 * Turns the lines of an ESET command-line scan report into a set of infected file paths by handing
 * this class's line pattern to the shared findInfectedFiles of the Windows base integration.
 */
package com.company.product.services.scanserver.core.integration.windows.eset;

import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * ESET's command-line scanner writes one line per object, name="path", threat="name" (or
 * result="name"); a clean object has an empty threat.
 */
@Service
public class EsetScanIntegration extends DefaultWindowsAntivirusScanIntegration {

    /**
     * Group 1 holds the quoted path. The threat or result value needs at least one character, so a
     * line with an empty value never matches.
     */
    private static final Pattern INFECTED_FILE = Pattern.compile("name=\"([^\"]+)\",\\s*(?:threat|result)=\"[^\"]+\"");

    @Override
    public Set<String> getInfectedFiles(String[] lines) {
        return findInfectedFiles(lines, INFECTED_FILE);
    }
}
