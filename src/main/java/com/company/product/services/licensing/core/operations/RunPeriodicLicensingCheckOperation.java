/*
 * Meant to be called repeatedly. Each run reports to the licensing service the monotonic
 * nanoseconds since the previous run. Once more than a day has passed since the last daily check,
 * it also runs the compliance check for all enabled tenants.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RunPeriodicLicensingCheckOperation {

    @Autowired
    private LicensingService licensingService;
    @Autowired
    @Qualifier("AlerterLicensing")
    protected Alerter alerter;

    /**
     * Both fields start at construction, so the first run counts time since creation.
     */
    private long dailyCheckReferenceTime = System.nanoTime();
    private long lastNanoTime = System.nanoTime();

    public void run() {
        final long currentNanos = System.nanoTime();
        final long elapsedNanos = currentNanos - lastNanoTime;
        final long elapsedSinceStartNanos = currentNanos - dailyCheckReferenceTime;
        lastNanoTime = currentNanos;
        licensingService.accountElapsedTime(elapsedNanos);
        try {
            // Converts nanoseconds to milliseconds and requires strictly more than 86,400,000 ms.
            // The reference time is reset before the check, so a failed check waits another day
            // before running again.
            if ((elapsedSinceStartNanos / (1000 * 1000)) > (24 * 60 * 60 * 1000)) {
                alerter.l7info("services.licensing.daily.check");
                dailyCheckReferenceTime = currentNanos;
                licensingService.checkAllJobsLicenseComplianceForAllEnabledTenants();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
