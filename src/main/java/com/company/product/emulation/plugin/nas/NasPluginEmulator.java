package com.company.product.emulation.plugin.nas;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.nas.job.NasJobEmulatorService;

/**
 * File share plugin emulator: its jobs run in the file share job emulator.
 */
public class NasPluginEmulator extends AbstractPluginEmulator implements SupportsJobExecution, SupportsVolatileObjectProcessing {

    /**
     * Builds a new job emulator on every call from the services held at that moment.
     */
    @Override
    public JobService getJobService() {
        return new NasJobEmulatorService(ls, pms, locs);
    }
}
