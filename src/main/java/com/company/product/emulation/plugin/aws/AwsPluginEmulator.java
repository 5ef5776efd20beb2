/*
 * Swaps in its own job service on top of the universal emulator: each call to getJobService builds
 * a fresh AwsJobEmulatorService from the log, metadata and localization services held at that
 * moment.
 */
package com.company.product.emulation.plugin.aws;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.emulation.plugin.aws.job.AwsJobEmulatorService;
import com.company.product.emulation.plugin.universal.UniversalPluginEmulator;

/**
 * Amazon EC2 plugin emulator: its jobs run in the EC2 job emulator.
 * Backup export and the other universal services are those of the universal emulator.
 */
public class AwsPluginEmulator extends UniversalPluginEmulator implements SupportsJobExecution, SupportsVolatileObjectProcessing {

    /**
     * Builds a new job emulator on every call from the services held at that moment.
     */
    @Override
    public JobService getJobService() {
        // Only these three services are passed on; the settings service and the JVM arguments
        // provider are not handed to the job emulator.
        return new AwsJobEmulatorService(ls, pms, locs);
    }
}
