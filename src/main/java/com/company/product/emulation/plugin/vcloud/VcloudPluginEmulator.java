/*
 * Serves the vCloud variant of the emulated plugin by inheriting everything from the universal
 * emulator and overriding only the job and ESX management services.
 */
package com.company.product.emulation.plugin.vcloud;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.emulation.plugin.universal.UniversalPluginEmulator;
import com.company.product.emulation.plugin.vcloud.job.VcloudJobEmulatorService;
import com.company.product.emulation.plugin.vcloud.management.VcloudEsxManagementServiceEmulator;

/**
 * vCloud plugin emulator: its jobs and VM snapshots go to the vCenter through the emulated
 * services.
 * Backup export and the other universal services are those of the universal emulator.
 */
public class VcloudPluginEmulator extends UniversalPluginEmulator implements VcloudPlugin, SupportsVolatileObjectProcessing {

    @Override
    public JobService getJobService() {
        // A new job service is built on every call from the inherited ls, pms and locs members; no
        // instance is cached.
        return new VcloudJobEmulatorService(ls, pms, locs);
    }

    @Override
    public EsxManagementService getEsxManagementService() {
        // A new emulator per call, holding no state; it opens its own vSphere session for each
        // request.
        return new VcloudEsxManagementServiceEmulator();
    }
}
