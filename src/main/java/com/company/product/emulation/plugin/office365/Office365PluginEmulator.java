package com.company.product.emulation.plugin.office365;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.office365.job.Office365JobEmulatorService;

/**
 * Microsoft 365 plugin emulator: its jobs run in the Microsoft 365 job emulator.
 */
public class Office365PluginEmulator extends AbstractPluginEmulator implements SupportsJobExecution, SupportsVolatileObjectProcessing {

    /**
     * Builds a new job emulator on every call from the services held at that moment.
     */
    @Override
    public JobService getJobService() {
        return new Office365JobEmulatorService(ls, pms, locs);
    }
}
