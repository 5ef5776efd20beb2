/*
 * Declares one method per management action on a free ESXi host, each taking a request object and
 * returning a response object. Each response carries a success flag and a Throwable, so callers
 * inspect the response rather than catch. checkSshSupport tells whether a host can be managed this
 * way at all. The snapshot requests address a snapshot by name plus the VM's morId, and destroyVm
 * takes a morId alone.
 */
package com.company.product.api.plugin.plugins.vmware.management;

import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotResponse;

/**
 * Manages VMs on a free ESXi host, which offers no API for it; the plugin does it over SSH. A
 * failure is reported in the response, not thrown.
 */
public interface EsxManagementService {

    /**
     * Its response separates whether the check ran, through success, from its result, through
     * supported, which may be null.
     */
    CheckSshResponse checkSshSupport(CheckSshRequest request);

    CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request);

    DestroySnapshotResponse destroySnapshot(DestroySnapshotRequest request);

    RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request);

    PowerOnVmResponse powerOnVm(PowerOnVmRequest request);

    PowerOffVmResponse powerOffVm(PowerOffVmRequest request);

    DestroyVmResponse destroyVm(DestroyVmRequest request);
}
