/*
 * Keeps every universal service of its parent and adds job execution. Each request for the job
 * service yields a fresh physical job emulator built from the inherited ls, pms and locs fields.
 */
package com.company.product.emulation.plugin.physical;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.emulation.plugin.physical.job.PhysicalJobEmulatorService;
import com.company.product.emulation.plugin.universal.UniversalPluginEmulator;

/**
 * Physical machine plugin emulator: its jobs run in the physical machine job emulator.
 * Backup export and the other universal services are those of the universal emulator.
 */
public class PhysicalPluginEmulator extends UniversalPluginEmulator implements SupportsJobExecution, SupportsVolatileObjectProcessing {

    /**
     * Builds a new job emulator on every call from the services held at that moment.
     */
    @Override
    public JobService getJobService() {
        // Nothing is cached, so two calls return two separate services that share only what those
        // three fields and the emulated storage share.
        return new PhysicalJobEmulatorService(ls, pms, locs);
    }
}
