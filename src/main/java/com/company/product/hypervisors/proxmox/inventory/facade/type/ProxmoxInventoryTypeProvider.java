/*
 * Registers the Proxmox inventory types with InventoryTypeService and answers type lookups for
 * them. A fixed list of TypeInfo entries links each type constant to its model class (null for
 * types with no model object), a display-name key and the Proxmox hypervisor type. A static block
 * indexes that list by class, type name and type UUID, and registers an instance of this provider
 * when the class is initialised. The resolve methods are plain map lookups that return null on a
 * miss.
 */
package com.company.product.hypervisors.proxmox.inventory.facade.type;

import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ProxmoxInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * The order of this list matters for colliding keys: when the static block indexes it, a later
     * entry overwrites an earlier one with the same class, name or UUID.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, ProxmoxDiscoveryItem.class, "name.proxmox.di", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_CLUSTER, ProxmoxCluster.class, "name.proxmox.cluster", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM, VirtualMachine.class, "name.proxmox.vm", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT, null, "name.proxmox.snapshot", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_HOST, ProxmoxHost.class, "name.proxmox.host", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_NIC, VirtualNic.class, "name.proxmox.nic", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_DISK, VirtualDisk.class, "name.proxmox.disk", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_NETWORK, Network.class, "name.proxmox.network", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_STORAGE, ProxmoxStorage.class, "name.proxmox.storage", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_POOL, ProxmoxPool.class, "name.proxmox.pool", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED, null, "name.proxmox.vm.state.locked", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN, null, "name.proxmox.vm.state.frozen", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON, null, "name.proxmox.vm.state.power.on", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_DIRTY_BITMAP, null, "name.proxmox.vm.dirty.bitmap", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE, null, "name.proxmox.vm.overlay.file", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_BACKUP_OBJECT_PHY, ProxmoxPluginBackupObject.class, "name.proxmox.bo.phy", CommonConstants.HvType.PROXMOX)
    );

    /**
     * The maps are sized from the list and filled once in the static block; after that they are
     * only read.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            // Six entries have a null class, and HashMap accepts a null key, so a lookup for null
            // returns the last of them, the overlay-file entry.
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration happens at class initialisation and uses a new instance, separate from the
        // Spring-managed bean, which works because all lookup state is static.
        InventoryTypeService.addProvider(new ProxmoxInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // Type classes without a case here fall through to the empty set below instead of
        // throwing.
        switch (typeClass) {
            case DISCOVERY_ITEM: return ProxmoxConstants.DISCOVERY_ITEMS;
            case VM: return ProxmoxConstants.VMS;
            case STORAGE: return ProxmoxConstants.STORAGES;
            case NETWORK: return ProxmoxConstants.NETWORKS;
            case VIRTUAL_DISK: return ProxmoxConstants.DISKS;
            case VIRTUAL_NIC: return ProxmoxConstants.NICS;
        }

        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        String subType = null;
        // Only VirtualMachine gets a subtype, TEMPLATE or VM depending on its template flag; every
        // other class gets null.
        if (clazz == VirtualMachine.class) subType = ((VirtualMachine) item).isVmTemplate() ? ProxmoxConstants.VM_TYPE.TEMPLATE.toString() : ProxmoxConstants.VM_TYPE.VM.toString();
        return subType;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The subtype is ignored, and the class must be registered, because an unknown class
        // resolves to null and the getDisplayName call then throws a NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }
}
