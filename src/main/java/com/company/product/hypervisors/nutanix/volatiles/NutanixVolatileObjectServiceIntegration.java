/*
 * Removes stored Nutanix volatile objects, branching on their serialized object type. Plugin
 * objects are decoded from their JSON data into NutanixVolatileObjectInfo and passed to the
 * inherited plugin removal path, together with a listener that carries the job, a resolved VM vid
 * and the activity. Generic objects branch on their inventory type id, either to VM destruction or
 * to snapshot deletion. The discovery item id stored in the JSON links each object to its parent
 * in isParentOf and to the endpoint built in constructEndpointInfo. Failures of generic removal
 * leave as VolatileObjectServiceException.
 */
package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes Nutanix volatile objects. Plugin objects go through the plugin with an event listener;
 * generic ones are removed here: a VM (by its uuid) that no job uses, or a snapshot of a VM.
 */
@Service("nutanixVolatileObjectServiceIntegration")
public class NutanixVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Constant names must match the stored object type string, which remove() reads with valueOf.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        /**
         * Its data is JSON for NutanixVolatileObjectInfo. Removal goes through the plugin returned
         * by getService.
         */
        PLUGIN_OBJECT,
        /**
         * Removed directly here, branching on the object type id; see removeObject.
         */
        GENERIC
    }

    @Autowired
    private JobService jobService;

    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private SnapshotService snapshotService;

    /**
     * Used only by constructEndpointInfo to turn a discovery item into the plugin's endpoint type.
     */
    @Autowired
    private NutanixPluginDtoHelperService nutanixPluginDtoHelperService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        // valueOf throws before any branch runs, for a null string or one matching no constant
        // name exactly, case included. The default branch is therefore reached only by a constant
        // that has no case.
        switch (SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType())) {
            case PLUGIN_OBJECT:
                // The decoded info supplies the discovery item id for vid resolution and the
                // activity for the listener.
                NutanixVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), NutanixVolatileObjectInfo.class);
                Job job = request.getJob();
                String sourceItemVid = null;
                try {
                    // Without a job the listener gets a null vid and resolution is skipped.
                    if (job != null) {
                        sourceItemVid = resolveVmVid(vo, objectInfo);
                    }
                } catch (Exception e) {
                    // A resolution failure only raises an alert. Removal still continues with a
                    // null vid, so a lookup problem never stops the plugin object from being
                    // removed.
                    alerter.error(e);
                }
                // The listener runs under the system account, not the requesting user's, and
                // carries the object's activity from its stored data.
                NutanixVolatileObjectPluginEventListener listener = new NutanixVolatileObjectPluginEventListener(
                        EventConstants.SOURCE.VOLATILE_OBJECT, integrationLocatorService, alerter, BasicAccountInfo.createSystem(),
                        job, sourceItemVid, objectInfo.getActivity());
                // Inherited from the abstract integration; it reaches the plugin through
                // getService and the endpoint through constructEndpointInfo.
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
     * The vid of the one VM of the discovery item whose uuid is the parent of the object, or
     * null.
     */
    private String resolveVmVid(VolatileObject vo, NutanixVolatileObjectInfo objectInfo) throws Exception {
        // Any missing input gives null instead of an error, because the caller treats the vid as
        // optional.
        if (vo.getParentTypeId() == null || objectInfo == null || objectInfo.getDiId() == null) {
            return null;
        }
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
        // Only a parent whose type name maps to a VM type is resolved; any other parent type gives
        // null.
        if (!InventoryTypeService.isVm(typeInfo)) {
            return null;
        }
        NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, objectInfo.getDiId());
        if (di == null) {
            return null;
        }
        // Finds the VMs of this discovery item whose uuid equals the parent id. Only exactly one
        // match yields a vid. For example, zero matches or two matches with the same uuid both
        // return null.
        List<VirtualMachine> vms = virtualMachineService.getByDiscoveryItem(di, vo.getParentId());
        return vms.size() == 1 ? InventoryTypeService.toVid(vms.get(0)) : null;
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // An object without data cannot name a discovery item, so it is never a child of anything.
        NutanixVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), NutanixVolatileObjectInfo.class);
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            // The parent matches only when its discovery item has the same id as the one stored in
            // the object's data. A parent that is not DiscoveryItemAware never matches.
            return discoveryItem != null && discoveryItem.getId().equals(info.getDiId());
        }
        return false;
    }

    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // An unknown type id name makes valueOf throw IllegalArgumentException, which is
            // wrapped below like any other failure.
            NutanixConstants.TYPE type = NutanixConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case NUTANIX_VM:
                    removeVm(vo);
                    break;
                case NUTANIX_SNAPSHOT:
                    removeSnapshot(vo);
                    break;
                default:
                    throw new FeatureNotSupportedException("Volatile object type is not supported: " + type);
            }
        } catch (VolatileObjectServiceException e) {
            // Rethrown as is so that an exception already of this type is not wrapped a second
            // time.
            throw e;
        } catch (Throwable t) {
            // Everything else is wrapped here, including the FeatureNotSupportedException from the
            // default branch and Errors.
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * The object id is the VM's uuid. A VM that is gone only gives a warning; one that a job
     * still uses is kept.
     */
    private void removeVm(VolatileObject vo) throws Exception {
        // A uuid can match several VMs. Each one is checked and destroyed on its own, so one
        // blocked VM does not stop the others.
        List<VirtualMachine> vms = virtualMachineService.getByUuid(vo.getObjectId());
        if (vms.isEmpty()) {
            alerter.l7warn("nutanix.services.volatile.no.item", vo.getName());
            return;
        }
        for (VirtualMachine vm : vms) {
            // The ALL filter asks about every kind of job, and only blocking jobs keep the VM. For
            // example, two blocking jobs give a warning with the count 2 and no destroy call.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
            if (response.getBlockingJobs().isEmpty()) {
                nutanixDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest().setVirtualMachine(vm));
            } else {
                alerter.l7warn("nutanix.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
            }
        }
    }

    /**
     * The object id is the snapshot's uuid and the parent id its VM's uuid.
     */
    private void removeSnapshot(VolatileObject vo) throws Exception {
        // A snapshot is reached through its VM, so the lookup uses the parent id; the object id is
        // the snapshot uuid passed to remove.
        List<VirtualMachine> vms = virtualMachineService.getByUuid(vo.getParentId());
        if (vms.isEmpty()) {
            alerter.l7warn("nutanix.services.volatile.no.item", vo.getName());
            return;
        }
        for (VirtualMachine vm : vms) {
            // A separate API client is created for each VM from the resolver and that VM, so every
            // removal talks to the VM's own cluster connection.
            snapshotService.remove(vm, vo.getObjectId(), NutanixUtils.createApiClient(gr, vm), null);
        }
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // Plugin objects can be removed only by a plugin that implements the volatile-processing
        // feature; any other plugin makes the removal fail.
        if (!(plugin instanceof SupportsVolatileObjectProcessing)) {
            throw new FeatureNotSupportedException("The Nutanix plugin does not remove volatile objects");
        }
        return (SupportsVolatileObjectProcessing) plugin;
    }

    /**
     * The Prism endpoint of the object's discovery item; null once the item is gone.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        try {
            // The discovery item is loaded inside a read closure on the resolver, so that the
            // lookup and the conversion share one read context.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The cast assumes the inherited caller passes NutanixVolatileObjectInfo. Any
                    // exception in the closure ends at the catch below.
                    Long diId = voInfo == null ? null : ((NutanixVolatileObjectInfo) voInfo).getDiId();
                    NutanixDiscoveryItem di = diId == null ? null : gr.get(NutanixDiscoveryItem.class, diId);
                    return di == null ? null : (T) nutanixPluginDtoHelperService.toPluginType(di);
                }
            });
        } catch (Exception e) {
            // Failures are logged and turned into null, the same result as a missing discovery
            // item.
            alerter.error(e);
            return null;
        }
    }
}
