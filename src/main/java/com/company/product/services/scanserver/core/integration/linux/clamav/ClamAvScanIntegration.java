/*
 * Supplies ClamAV's infected-line pattern to the shared Linux base.
 */
package com.company.product.services.scanserver.core.integration.linux.clamav;

import com.company.product.services.scanserver.core.integration.linux.DefaultLinuxAntivirusScanIntegration;

import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * ClamAV reports an infected file as "path: signature FOUND".
 */
@Service
public class ClamAvScanIntegration extends DefaultLinuxAntivirusScanIntegration {

    /**
     * The lazy group stops at the first colon followed by blanks and a signature, so
     * "/mnt/d/a.exe: Some.Sig FOUND" yields "/mnt/d/a.exe".
     */
    private static final Pattern INFECTED_FILE = Pattern.compile("^(.+?):\\s+\\S.*\\s+FOUND\\s*$");

    @Override
    protected Pattern getInfectedFilePattern() {
        return INFECTED_FILE;
    }
}
