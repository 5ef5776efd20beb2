/*
 * Adds two service accessors to the generic Plugin and SupportsJobExecution contracts.
 */
package com.company.product.api.plugin.plugins.vmware.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;

/**
 * The VMware plugin: runs VMware jobs, manages VMs on free ESXi hosts and connects to the
 * endpoints of real-time replication.
 */
public interface VmwarePlugin extends Plugin, SupportsJobExecution {

    /**
     * Takes no argument, so the management service is reached without describing a target first.
     */
    EsxManagementService getEsxManagementService();

    /**
     * Needs a request, so each call can say which replication service it wants; the ESXi accessor
     * above needs none.
     */
    RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request);
}
