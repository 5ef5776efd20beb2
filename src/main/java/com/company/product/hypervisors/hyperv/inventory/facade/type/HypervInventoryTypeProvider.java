/*
 * Registers the Hyper-V plugin's inventory types with InventoryTypeService and answers lookups for
 * them. A static list of TypeInfo entries is indexed into three maps, by class, by type name and
 * by type uuid, when the class is initialised, and a provider instance is then registered. The
 * resolve methods are plain map lookups, getTypesFor maps type classes to HypervConstants sets,
 * and the display name comes from the class lookup.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.type;

import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;

import com.company.product.constants.CommonConstants;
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

/**
 * The inventory types of the Hyper-V plugin. It registers itself with InventoryTypeService when
 * the class loads, so the plugin's items get their vids, type names and display names.
 */
@Component
public class HypervInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Snapshot and reference point entries have no class. They can be resolved only by type name
     * or uuid, never from an object.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, HypervDiscoveryItem.class, "name.hyperv.di", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_CLUSTER, HypervCluster.class, "name.hyperv.cluster", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_HOST, HypervHost.class, "name.hyperv.host", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_VM, VirtualMachine.class, "name.hyperv.vm", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_DISK, VirtualDisk.class, "name.hyperv.disk", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_NIC, VirtualNic.class, "name.hyperv.nic", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_NETWORK, Network.class, "name.hyperv.network", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_PATH, Path.class, "name.hyperv.path", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_SNAPSHOT, null, "name.hyperv.snapshot", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_REFERENCE_POINT, null, "name.hyperv.reference.point", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_BACKUP_OBJECT_PHY, HypervPluginBackupObject.class, "name.hyperv.bo.phy", CommonConstants.HvType.HYPERV)
    );

    /**
     * These maps are filled once in the static block and only read afterwards. Being static, they
     * are shared by every instance.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            // Entries without a class are kept out of the class map.
            if (typeInfo.getClazz() != null) {
                CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            }
            // Put overwrites, so if two entries shared a type name or uuid, the later entry in the
            // list would win.
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration happens during class initialisation with a fresh instance, separate from
        // any Spring-created bean. It therefore takes effect only once this class has been loaded.
        InventoryTypeService.addProvider(new HypervInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Exact-class lookup; item is ignored. A subclass or proxy class not listed above resolves
        // to null.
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
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return HypervConstants.DISCOVERY_ITEMS;
            case VM:
                return HypervConstants.VMS;
            case STORAGE:
                return HypervConstants.STORAGES;
            case NETWORK:
                return HypervConstants.NETWORKS;
            case VIRTUAL_DISK:
                return HypervConstants.DISKS;
            case VIRTUAL_NIC:
                return HypervConstants.NICS;
            // Type classes with no Hyper-V types get an empty set rather than null.
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Hyper-V types have no sub-type.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // subType is ignored. An unknown class gives null instead of throwing.
        TypeInfo typeInfo = resolve(clazz, null);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }
}
