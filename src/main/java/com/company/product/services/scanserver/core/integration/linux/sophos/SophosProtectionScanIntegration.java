/*
 * Supplies the Sophos infected-line pattern to the shared Linux base.
 */
package com.company.product.services.scanserver.core.integration.linux.sophos;

import com.company.product.services.scanserver.core.integration.linux.DefaultLinuxAntivirusScanIntegration;

import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Sophos Protection for Linux reports an infected file as: Detected "path" is infected with
 * threat.
 */
@Service
public class SophosProtectionScanIntegration extends DefaultLinuxAntivirusScanIntegration {

    /**
     * The group is greedy, so it runs to the last quote before " is infected with"; Detected
     * "/mnt/d/x" is infected with T yields /mnt/d/x.
     */
    private static final Pattern INFECTED_FILE = Pattern.compile("Detected \"(.+)\" is infected with");

    @Override
    protected Pattern getInfectedFilePattern() {
        return INFECTED_FILE;
    }
}
