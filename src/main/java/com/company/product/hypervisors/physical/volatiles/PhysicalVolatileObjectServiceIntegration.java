/*
 * Removes plugin-backed volatile objects that belong to physical machines, decides which inventory
 * item owns such an object, and builds the endpoint a plugin uses to reach the machine. `remove`
 * turns the stored type name into an enum value and decodes the object's JSON data into
 * `PhysicalVolatileObjectInfo`. It then resolves an optional physical-machine vid, wraps the job
 * and activity in an event listener and passes the removal to the inherited `removePluginObject`.
 * `isParentOf` and `constructEndpointInfo` both key on the discovery item id carried in that JSON.
 * The endpoint is built only when exactly one transporter host serves that discovery item.
 */
package com.company.product.hypervisors.physical.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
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
public class PhysicalVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private PhysicalMachineService physicalMachineService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * The constant names must match the stored `objectType` strings exactly, because `remove`
     * resolves them with `valueOf`. Only `PLUGIN_OBJECT` is handled; `GENERIC` reaches the default
     * branch and raises `FeatureNotSupportedException`.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        GENERIC
    }

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();
        // A null type makes `valueOf` throw `NullPointerException`, and a name that is not a
        // constant makes it throw `IllegalArgumentException`. Both escape `remove` directly
        // instead of becoming `FeatureNotSupportedException`.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);
        switch (type) {
            case PLUGIN_OBJECT:
                PhysicalVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), PhysicalVolatileObjectInfo.class);
                Job job = request.getJob();
                // The vid may be null, for example when the parent type is not a VM type; the
                // listener is built with whatever value comes back.
                String sourceItemVid = resolvePmVid(vo, objectInfo);
                PhysicalVolatileObjectPluginEventListener listener = new PhysicalVolatileObjectPluginEventListener(
                        EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService,
                        alerter,
                        BasicAccountInfo.createSystem(),
                        job,
                        sourceItemVid,
                        objectInfo.getActivity());
                // The returned object is not part of the work: the removal itself happens in the
                // inherited method, with the listener carrying the job, the source vid and the
                // activity.
                removePluginObject(vo, objectInfo, listener);
                return;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Returns a vid only when four things hold: the object has a parent type id, the parent type
     * is a VM type, the discovery item named in the JSON exists, and a physical machine is linked
     * to it. Every other case yields null. For example, a null `getParentTypeId()` skips all
     * lookups and returns null.
     */
    private String resolvePmVid(VolatileObject vo, PhysicalVolatileObjectInfo objectInfo) {
        String sourceItemVid = null;
        if (vo.getParentTypeId() != null && objectInfo != null) {
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
            if (InventoryTypeService.isVm(typeinfo)) {
                // The discovery item is looked up by the id stored in the volatile object's JSON,
                // not by the parent type id.
                PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, objectInfo.getDiId());
                if (di != null) {
                    PhysicalMachine pm = physicalMachineService.getByDi(di);
                    if (pm != null) {
                        sourceItemVid = InventoryTypeService.toVid(pm);
                    }
                }
            }
        }
        return sourceItemVid;
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // An object with no data counts as having no parent, so the method returns false without
        // decoding anything.
        PhysicalVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(
                vo.getData(),
                PhysicalVolatileObjectInfo.class);
        boolean isParent = false;
        if (info != null) {
            // Only parents that expose a discovery item can match. A match means the parent's
            // discovery item id equals the `diId` recorded when the object was stored.
            if (parent instanceof DiscoveryItemAware) {
                DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
                if (discoveryItem != null) {
                    isParent = discoveryItem.getId().equals(info.getDiId());
                }
            }
        }
        return isParent;
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // The cast assumes every plugin reaching here implements
        // `SupportsVolatileObjectProcessing`; any other plugin causes a `ClassCastException`.
        return (SupportsVolatileObjectProcessing) plugin;
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        // The cast of `voInfo` assumes the info was decoded as `PhysicalVolatileObjectInfo`, the
        // same class `remove` and `isParentOf` use.
        PhysicalDiscoveryItem di = gr.get(
                PhysicalDiscoveryItem.class,
                ((PhysicalVolatileObjectInfo) voInfo).getDiId());
        try {
            List<TransporterHost> transporterHosts = physicalTransporterHostService.getTransportersByDi(di);
            // With zero transporters, or two or more, there is no single one to pick, so no
            // endpoint is returned and the caller receives null.
            if (transporterHosts.size() != 1) {
                return null;
            }
            TransporterHost th = transporterHosts.get(0);
            Credential credential = physicalDiscoveryItemService.getCredentials(di);
            // With no private key, the username and password fields are used. With a private key,
            // the key text as a char array plus its key password go in their place. All the
            // remaining host, port and runtime fields are identical in both branches.
            if (credential.getPrivateKey() == null) {
                return new PhysicalTransporterHostInfo(
                        di.getName(),
                        di.getHost(),
                        th.getPort(),
                        th.getDataPortRangeStart(),
                        th.getDataPortRangeEnd(),
                        th.getLoadFactor(),
                        credential.getUsername(),
                        credential.getPassword(),
                        TransporterConstants.LOGGING_LEVEL.AUTO,
                        th.getRuntimeInfo().getKeyInBytes(),
                        th.getRuntimeInfo().getFingerprintInBytes(),
                        di.getSshPort(),
                        th.getIsProxyTransporter(),
                        th.getPublicIp(),
                        th.getPublicPort(),
                        th.getRuntimeInfo().getUuid(),
                        th.isActiveDirectConnect(),
                        th.getInternalPort());
            } else {
                return new PhysicalTransporterHostInfo(
                        di.getName(),
                        di.getHost(),
                        th.getPort(),
                        th.getDataPortRangeStart(),
                        th.getDataPortRangeEnd(),
                        th.getLoadFactor(),
                        credential.getUsername(),
                        credential.getPrivateKey().toCharArray(),
                        credential.getKeyPassword(),
                        TransporterConstants.LOGGING_LEVEL.AUTO,
                        th.getRuntimeInfo().getKeyInBytes(),
                        th.getRuntimeInfo().getFingerprintInBytes(),
                        di.getSshPort(),
                        th.getIsProxyTransporter(),
                        th.getPublicIp(),
                        th.getPublicPort(),
                        th.getRuntimeInfo().getUuid(),
                        th.isActiveDirectConnect(),
                        th.getInternalPort());

            }
        } catch (PhysicalTransporterHostServiceException e) {
            // A transporter lookup failure is printed to standard error and, like an ambiguous
            // transporter count, ends with a null endpoint.
            e.printStackTrace();
            return null;
        }
    }

}
