/*
 * Builds lookup tables from one fixed list of type descriptors for Nutanix inventory items and
 * answers the provider's resolve queries from them. Each descriptor is keyed three ways: by model
 * class, by type name and by numeric type id. The static block fills the maps and then registers a
 * new instance with InventoryTypeService. Registration therefore happens once, when the class
 * loads, and the registered object is not the Spring bean. The maps are written only in that block
 * and only read afterwards, and the display-name lookup reuses the class lookup.
 */
package com.company.product.hypervisors.nutanix.inventory.facade.type;

import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;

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
 * The inventory types of the Nutanix AHV plugin. It registers itself with InventoryTypeService when
 * the class loads, so the plugin's items get their vids, type names and display names.
 */
@Component
public class NutanixInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Later puts overwrite earlier ones, so if two entries share a key, the one further down wins.
     * The snapshot entry has a null class, so it can be found by name or id but never by class.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, NutanixDiscoveryItem.class, "name.nutanix.di", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_CLUSTER, NutanixCluster.class, "name.nutanix.cluster", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_VM, VirtualMachine.class, "name.nutanix.vm", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_HOST, NutanixHost.class, "name.nutanix.host", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISK, VirtualDisk.class, "name.nutanix.disk", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NIC, VirtualNic.class, "name.nutanix.nic", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_SNAPSHOT, null, "name.nutanix.snapshot", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NETWORK, Network.class, "name.nutanix.network", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, StorageContainer.class, "name.nutanix.storage.container", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_BACKUP_OBJECT_PHY, NutanixPluginBackupObject.class, "name.nutanix.bo.phy", CommonConstants.HvType.NUTANIX)
    );

    /**
     * Holds every entry except those with a null class, so class lookups for the snapshot type
     * return null.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    /**
     * Keyed by boxed Long, so resolve(Long) matches by value through Long.equals, not by
     * reference.
     */
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            // Skipping null classes keeps a null key out of the map; without this, resolve(null,
            // item) would return the snapshot entry.
            if (typeInfo.getClazz() != null) {
                CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // This runs after all three maps are filled, because the static fields above are
        // initialised first in text order, so the service never sees a provider with partial
        // tables.
        InventoryTypeService.addProvider(new NutanixInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item argument is ignored and the lookup needs the exact class, so a subclass of a
        // listed model class resolves to null.
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        // Returns null for an unknown or null name.
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // A null typeClass makes this switch throw NullPointerException. Categories without a case
        // get the immutable empty set, and the others get the shared constant sets themselves, not
        // copies.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return NutanixConstants.DISCOVERY_ITEMS;
            case VM:
                return NutanixConstants.VMS;
            case STORAGE:
                return NutanixConstants.STORAGES;
            case NETWORK:
                return NutanixConstants.NETWORKS;
            case VIRTUAL_DISK:
                return NutanixConstants.DISKS;
            case VIRTUAL_NIC:
                return NutanixConstants.NICS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // No Nutanix type has subtypes, so this is always null whatever the class or item.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The null item is fine because resolve ignores it, and subType is not used; a class not
        // in the table, such as any for the snapshot type, gives a null display name.
        TypeInfo typeInfo = resolve(clazz, null);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }
}
