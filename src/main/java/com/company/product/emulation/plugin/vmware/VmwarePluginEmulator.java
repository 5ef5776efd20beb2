/*
 * Serves the VMware variant of the emulated plugin by inheriting from the universal emulator and
 * overriding the job, ESX management and real-time replication services. The job and management
 * services are built anew on every call from inherited members. The replication client is built
 * from the host fields of the request, or with no endpoint for a null request.
 */
package com.company.product.emulation.plugin.vmware;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.emulation.plugin.universal.UniversalPluginEmulator;
import com.company.product.emulation.plugin.vmware.job.VmwareJobEmulatorService;
import com.company.product.emulation.plugin.vmware.management.VmwareEsxManagementServiceEmulator;
import com.nakivo.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;

/**
 * VMware plugin emulator. Jobs and VM management go to vSphere through the emulated services;
 * real-time replication talks to the endpoint the request names, through the client of the
 * plugin controller library.
 * Backup export and the other universal services are those of the universal emulator.
 */
public class VmwarePluginEmulator extends UniversalPluginEmulator implements VmwarePlugin, SupportsVolatileObjectProcessing {

    @Override
    public JobService getJobService() {
        // A new job service per call, given the inherited ls, pms and locs members.
        return new VmwareJobEmulatorService(ls, pms, locs);
    }

    @Override
    public EsxManagementService getEsxManagementService() {
        // Only the log service is passed on; the management emulator takes its default logger from
        // it once.
        return new VmwareEsxManagementServiceEmulator(ls);
    }

    /**
     * A null request gives a client bound to no endpoint, for the calls that name their host
     * themselves.
     */
    @Override
    public RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request) {
        if (request == null) {
            // All three arguments are null: no host info, no host detector and no uuid.
            return new RealtimeReplicationServiceImpl(null, null, null);
        }
        // Host, port, pre-shared key and fingerprint go into one host info object, while the host
        // detector and uuid are passed beside it. Nothing is cached, so every call yields a
        // separate client.
        return new RealtimeReplicationServiceImpl(
                new RealtimeReplicationHostInfo(request.getHost(), request.getPort(), request.getPreSharedKey(), request.getFingerprint()),
                request.getHostDetector(), request.getUuid());
    }
}
