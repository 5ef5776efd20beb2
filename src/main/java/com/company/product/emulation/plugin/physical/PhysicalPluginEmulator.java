package com.company.product.emulation.plugin.physical;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.physical.job.PhysicalJobEmulatorService;

/**
 * Physical machine plugin emulator: its jobs run in the physical machine job emulator.
 */
public class PhysicalPluginEmulator extends AbstractPluginEmulator implements SupportsJobExecution, SupportsVolatileObjectProcessing {

    /**
     * Builds a new job emulator on every call from the services held at that moment.
     */
    @Override
    public JobService getJobService() {
        return new PhysicalJobEmulatorService(ls, pms, locs);
    }
}
