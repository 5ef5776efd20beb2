/*
 * Removes the leftover objects tracked for Hyper-V and answers the framework's questions about
 * them. `remove` reads the stored type string and branches two ways. A plugin object is decoded
 * from JSON and handed to the inherited `removePluginObject` with an event listener. A generic
 * object is destroyed directly as a virtual machine or a snapshot, found by its ids. A VM is
 * destroyed only when no job blocks it. The class also matches objects to parents by discovery
 * item id and builds the connection info (host, port, credentials, optional proxy) used for plugin
 * calls, relying on the inherited `gr`, `gson` and `alerter`.
 */
package com.company.product.hypervisors.hyperv.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HypervVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {
    @Autowired
    private JobService jobService;

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Values stored as a volatile object's type string. `remove` parses that string with
     * `valueOf`, so any other text throws `IllegalArgumentException`, and a null type throws
     * `NullPointerException`, before the switch is reached.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT, GENERIC
    }

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);

        switch (type) {
            case PLUGIN_OBJECT:
                // The object's data holds a JSON-encoded `HypervVolatileObjectInfo` carrying the
                // discovery item id, the optional host id and the activity.
                HypervVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), HypervVolatileObjectInfo.class);
                Job job = request.getJob();
                String sourceItemVid = null;
                try {
                    // The VM vid is looked up only when a job is attached. A discovery failure is
                    // reported through the alerter and leaves the vid null, so the plugin removal
                    // still runs.
                    if (job != null) {
                        sourceItemVid = resolveVmVid(vo, objectInfo);
                    }
                } catch (HypervDiscoveryServiceException e) {
                    alerter.error(e);
                }
                // The listener carries the job, the resolved vid (possibly null) and the stored
                // activity, so events raised during plugin removal are tied to them under the
                // system account.
                HypervVolatileObjectPluginEventListener listener = new HypervVolatileObjectPluginEventListener(
                        EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService,
                        alerter,
                        BasicAccountInfo.createSystem(),
                        job,
                        sourceItemVid,
                        objectInfo.getActivity());
                removePluginObject(vo, objectInfo, listener);
                break;
            case GENERIC:
                removeObject(vo);
                break;
            default:
                throw new FeatureNotSupportedException();
        }

    }

    /**
     * Returns a vid only when all of these hold: the parent type names a VM type, the info is
     * present, the discovery item still exists, and the lookup by parent id finds exactly one VM.
     * For example, two VMs matching the parent id give null, as does a parent type that is not a
     * VM.
     */
    private String resolveVmVid(VolatileObject vo, HypervVolatileObjectInfo objectInfo) throws HypervDiscoveryServiceException {
        String sourceItemVid = null;
        if (vo.getParentTypeId() != null) {
            if (objectInfo != null) {
                TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
                if (InventoryTypeService.isVm(typeinfo)) {
                    HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, objectInfo.getDiId());
                    if (di != null) {
                        List<VirtualMachine> vmList = virtualMachineService.getByDiscoveryItem(di, (vo.getParentId()));
                        if (vmList.size() == 1) {
                            sourceItemVid = InventoryTypeService.toVid(vmList.get(0));
                        }
                    }
                }
            }
        }
        return sourceItemVid;
    }

    /**
     * True only when the parent exposes a discovery item whose id equals the stored `diId`. An
     * object with no data, a parent that is not `DiscoveryItemAware`, or a null discovery item all
     * give false.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        HypervVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), HypervVolatileObjectInfo.class);
        boolean isParent = false;
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            if (discoveryItem != null) {
                isParent = discoveryItem.getId().equals(info.getDiId());
            }
        }
        return isParent;
    }

    /**
     * Every failure here is wrapped in `VolatileObjectServiceException`, including a bad
     * `objectTypeId` in `valueOf`, the unsupported-type exception and errors from the VM or
     * snapshot removal.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            HypervConstants.TYPE type = HypervConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case HYPERV_VM:
                    removeVm(vo);
                    break;
                case HYPERV_SNAPSHOT:
                    removeSnapshot(vo);
                    break;
                default:
                    throw new FeatureNotSupportedException("Volatile object type is not supported: " + type.toString());
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * The object id must parse as the VM's numeric id. A VM that no longer exists only produces a
     * warning and counts as removed.
     */
    private void removeVm(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));

            if (vm == null) {
                alerter.l7warn("hyperv.services.volatile.no.item", vo.getName());
                return;
            }

            // All dependent jobs are requested. The VM is destroyed only when the blocking list is
            // empty; with, say, 2 blocking jobs, a warning naming the object and the count 2 is
            // raised and nothing is destroyed.
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));

            if (response.getBlockingJobs().isEmpty()) {
                hypervDiscoveryService.destroyVirtualMachine(
                        new DestroyVirtualMachineRequest().setVirtualMachine(vm));
            } else {
                alerter.l7warn("hyperv.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
            }
        } catch (HypervDiscoveryServiceException | JobServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * For a snapshot, the parent id holds the numeric VM id and the object id is passed as the
     * snapshot identifier. A missing VM only warns.
     */
    private void removeSnapshot(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getParentId()));

            if (vm == null) {
                alerter.l7warn("hyperv.services.volatile.no.item", vo.getName());
                return;
            }
            virtualMachineService.removeSnapshot(vm, vo.getObjectId());
        } catch (Exception e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Assumes the plugin implements `SupportsVolatileObjectProcessing`; any other plugin fails
     * here with `ClassCastException`.
     */
    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return (SupportsVolatileObjectProcessing) plugin;
    }

    /**
     * Returns null when the discovery item is gone. The host address comes from the stored Hyper-V
     * host when a host id is set, and otherwise from the discovery item. A failure reading it
     * falls back to the discovery item's host.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        HypervVolatileObjectInfo hypervVolatileObjectInfo = (HypervVolatileObjectInfo) voInfo;
        HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, hypervVolatileObjectInfo.getDiId());
        if (di == null) {
            return null;
        }
        final HypervHost host = hypervVolatileObjectInfo.getHostId() != null ? gr.get(HypervHost.class, hypervVolatileObjectInfo.getHostId()) : null;
        String hostNameOrIp;
        try {
            hostNameOrIp = host != null ? getHostNameOrIp(host) : di.getHost();
        } catch (Exception e) {
            alerter.error(e);
            hostNameOrIp = di.getHost();
        }
        // The proxy transporter is optional. If it is absent, or converting it fails (the failure
        // is reported), the endpoint is built without a proxy.
        TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);
        TransporterHostInfo proxyTransporterInfo = null;
        try {
            proxyTransporterInfo = proxyTransporter != null ? HypervPluginDtoHelperService.toPluginType(gr, proxyTransporter) : null;
        } catch (Exception e) {
            alerter.error(e);
        }
        // The same address string fills both the host name and the address arguments; port and
        // credentials always come from the discovery item.
        return new HypervHypervisorHostInfo(hostNameOrIp, hostNameOrIp, di.getPort(), di.getUsername(), di.getPassword(), proxyTransporterInfo);
    }

    /**
     * Reattaches the host inside a read closure so its address is read within an open persistence
     * session. The generic return relies on an unchecked cast to the caller's String.
     */
    private String getHostNameOrIp(HypervHost hypervHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(hypervHost).getHostNameOrIp();
            }
        });
    }
}
