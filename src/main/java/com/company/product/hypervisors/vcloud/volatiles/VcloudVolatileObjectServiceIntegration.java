/*
 * Removes vCloud volatile objects according to the kind recorded in their object type. Plugin
 * objects are handed back to the plugin through the base class. Generic ones are snapshots,
 * removed from each VM found by the object's parent id. The JSON data, parsed into
 * VcloudVolatileObjectInfo, links an object to its discovery item. isParentOf matches that item
 * against a parent, and constructEndpointInfo turns it into the plugin's endpoint. The methods
 * share the gson, alerter and lookup fields inherited from the base class.
 */
package com.company.product.hypervisors.vcloud.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes vCloud volatile objects: objects a plugin left go back to the plugin, and snapshots the
 * product took of vCloud VMs are removed from the VMs' vCenters.
 */
@Service("vcloudVolatileObjectServiceIntegration")
public class VcloudVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Constant names must match the stored object type string, which remove() reads with valueOf.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        GENERIC
    }

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VcloudPluginDtoHelperService vcloudPluginDtoHelperService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        // valueOf throws IllegalArgumentException for a type string that names no constant, and
        // NullPointerException for a null one, before any branch runs.
        switch (SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType())) {
            case PLUGIN_OBJECT:
                // The plugin path needs the stored info to find the discovery item, so the
                // object's data must parse as VcloudVolatileObjectInfo.
                VcloudVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), VcloudVolatileObjectInfo.class);
                removePluginObject(vo, objectInfo, null);
                break;
            case GENERIC:
                removeObject(vo);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // Objects without data can have no parent, and a parent that carries no discovery item
        // never matches.
        VcloudVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), VcloudVolatileObjectInfo.class);
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            // Long.equals compares values, so a discovery item id of 42 matches a stored diId of
            // 42 even when they are different Long objects; a null diId never matches.
            return discoveryItem != null && discoveryItem.getId().equals(info.getDiId());
        }
        return false;
    }

    /**
     * A snapshot is named by its object id and belongs to the VMs with the parent's managed
     * object id; a VM that is gone only gives a warning.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // An objectTypeId outside VcloudConstants.TYPE makes valueOf throw, which the catch
            // below wraps like every other failure.
            VcloudConstants.TYPE type = VcloudConstants.TYPE.valueOf(vo.getObjectTypeId());
            if (type != VcloudConstants.TYPE.VCLOUD_SNAPSHOT) {
                throw new FeatureNotSupportedException("Volatile object type is not supported: " + type);
            }
            // Several VMs can share the parent's managed object id, so all of them are handled and
            // the snapshot named by the object id is removed from each.
            List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", vo.getParentId());
            if (vms.isEmpty()) {
                alerter.l7warn("vcloud.services.volatile.no.item", vo.getName());
                return;
            }
            // A failure on one VM leaves the loop, so the VMs after it keep the snapshot.
            for (VirtualMachine vm : vms) {
                virtualMachineService.removeSnapshot(vm, vo.getObjectId());
            }
        } catch (Throwable t) {
            // Any failure, including the unsupported type above, reaches the caller as a
            // VolatileObjectServiceException.
            throw new VolatileObjectServiceException(t);
        }
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // A plugin that cannot process volatile objects stops the plugin path with
        // FeatureNotSupportedException.
        if (!(plugin instanceof SupportsVolatileObjectProcessing)) {
            throw new FeatureNotSupportedException("The vCloud plugin does not remove volatile objects");
        }
        return (SupportsVolatileObjectProcessing) plugin;
    }

    /**
     * The vCloud Director of the object's discovery item; null once the item is gone.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // A missing info or a missing id gives no endpoint instead of a lookup by
                    // null.
                    Long diId = voInfo == null ? null : ((VcloudVolatileObjectInfo) voInfo).getDiId();
                    VcloudDiscoveryItem di = diId == null ? null : gr.get(VcloudDiscoveryItem.class, diId);
                    return di == null ? null : (T) vcloudPluginDtoHelperService.toPluginType(di);
                }
            });
        } catch (Exception e) {
            // A failed lookup is reported through the alerter and then treated like a missing
            // item, so the caller gets null.
            alerter.error(e);
            return null;
        }
    }
}
