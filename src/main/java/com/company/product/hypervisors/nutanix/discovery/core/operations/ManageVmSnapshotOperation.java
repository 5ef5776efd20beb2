/*
 * Carries out one snapshot action on a Nutanix VM named by a DoVmSnapshotActionRequest and answers
 * with the snapshot id involved. Create, revert and destroy each build an ApiClient2 from the VM's
 * discovery item and pass the work to SnapshotService. Reporting a volatile object removal makes
 * no Nutanix call; it only tells volatileObjectService that the snapshot under this VM is gone.
 * Any failure, an unsupported action included, leaves run as a NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Takes, reverts to and removes snapshots of Nutanix VMs, and reports snapshots that are gone. A
 * taken snapshot is answered with its uuid, by which it is reverted to and removed later.
 */
@Component("NutanixManageVmSnapshotOperation")
public class ManageVmSnapshotOperation extends AbstractNutanixDiscoveryOperation {

    /**
     * Handles create, revert and remove for the first three actions; the fourth action does not
     * use it.
     */
    @Autowired
    private SnapshotService snapshotService;

    public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws NutanixDiscoveryServiceException {
        try {
            // The request carries its VM as a broader type. Anything that is not a Nutanix
            // VirtualMachine fails this cast with ClassCastException, which the catch below still
            // wraps.
            VirtualMachine vm = gr.reattach((VirtualMachine) request.getVirtualMachine());
            // CREATE does not use this id; it takes its id from the service's answer instead.
            String snapshotId = request.getSnapshotId();
            switch (request.getAction()) {
                case CREATE: {
                    ApiClient2 apiClient = NutanixUtils.createApiClient(vm.getDiscoveryItem());
                    String uuid = snapshotService.create(vm, apiClient, null);
                    // A null uuid from create leaves nothing to report, so the response fails and
                    // carries no id. Otherwise the new uuid is the id that later REVERT and
                    // DESTROY requests send back.
                    return uuid == null ? DoVmSnapshotActionResponse.failed() : DoVmSnapshotActionResponse.succeeded().setSnapshotId(uuid);
                }
                case REVERT: {
                    ApiClient2 apiClient = NutanixUtils.createApiClient(vm.getDiscoveryItem());
                    snapshotService.revert(vm, snapshotId, apiClient, null);
                    // Revert returns nothing here, so success means only that no exception came
                    // out; the response echoes the request's id.
                    return DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId);
                }
                case DESTROY: {
                    ApiClient2 apiClient = NutanixUtils.createApiClient(vm.getDiscoveryItem());
                    snapshotService.remove(vm, snapshotId, apiClient, null);
                    return DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId);
                }
                case REPORT_VOLATILE_OBJECT_REMOVAL:
                    // The snapshot is named by its parent VM uuid and its own id, both tagged with
                    // Nutanix types. No API client is built for this case.
                    volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
                            .setHvType(CommonConstants.HvType.NUTANIX)
                            .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                            .setParentType(NutanixConstants.TYPE.NUTANIX_VM)
                            .setParentIdentifier(vm.getUuid())
                            .setObjectType(NutanixConstants.TYPE.NUTANIX_SNAPSHOT)
                            .setObjectIdentifier(snapshotId));
                    return DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId);
                default:
                    // Thrown inside the try, so callers see it wrapped like every other failure.
                    throw new FeatureNotSupportedException("unsupported action: " + request.getAction());
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
