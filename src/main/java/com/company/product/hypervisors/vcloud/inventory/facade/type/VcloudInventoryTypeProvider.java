/*
 * Maps each vCloud inventory type, built as a TypeInfo from a type constant, a model class, a name
 * key and the vCloud hypervisor type, into three lookup tables keyed by class, type name and type
 * uuid. The static block fills all three from one list and only then hands a new instance to
 * InventoryTypeService, so the instance is never used before its tables exist. Every resolve
 * overload is a single map lookup that returns null on a miss. resolveHumanDisplayName builds on
 * the class lookup, and getTypesFor hands back the category name sets kept in VcloudConstants.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.type;

import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappStorage;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;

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
 * The inventory types of the vCloud Director plugin. It registers itself with InventoryTypeService when
 * the class loads, so the plugin's items get their vids, type names and display names.
 */
@Component
public class VcloudInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Single source for all three tables, so a new type needs only a new entry here. The snapshot
     * entry has a null class, so it can be found by name or uuid but never by class.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, VcloudDiscoveryItem.class, "name.vcloud.di", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DIRECTOR, VcloudDirector.class, "name.vcloud.director", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VC, VirtualCenter.class, "name.vcloud.vc", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VM, VirtualMachine.class, "name.vcloud.vm", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_ORG, Organization.class, "name.vcloud.org", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC, VirtualDatacenter.class, "name.vcloud.vdc", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP, Vapp.class, "name.vcloud.vapp", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_DATASTORE, Datastore.class, "name.vcloud.datastore", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_HOST, Host.class, "name.vcloud.host", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK, VappNetwork.class, "name.vcloud.vapp.network", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC_NETWORK, VdcNetwork.class, "name.vcloud.vdc.network", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE, VdcStorageProfile.class, "name.vcloud.vdc.storage.profile", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK, VirtualDisk.class, "name.vcloud.disk", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VIRTUAL_NIC, VirtualNic.class, "name.vcloud.nic", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_VAPP_STORAGE, VappStorage.class, "name.vcloud.vapp.storage", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_SNAPSHOT, null, "name.vcloud.snapshot", CommonConstants.HvType.VCLOUD),
            TypeInfo.construct(VcloudConstants.TYPE.VCLOUD_BACKUP_OBJECT_PHY, VcloudPluginBackupObject.class, "name.vcloud.bo.phy", CommonConstants.HvType.VCLOUD)
    );

    /**
     * Sized from the list so the static block never rehashes: the 17 entries give a table of 32
     * buckets with a resize threshold of 24. The tables are filled only in the static block and
     * after that are only read.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            // Without this check the snapshot entry would go in under the null key, and
            // resolve(null, item) would return the snapshot's TypeInfo instead of null.
            if (typeInfo.getClazz() != null) {
                CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            }
            // HashMap.put replaces silently, so if two entries shared a name or uuid, the later
            // one in the list would win.
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // This runs after the loop, so the provider is complete when it is registered.
        InventoryTypeService.addProvider(new VcloudInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item is ignored and the match is on the exact class, so a subclass of a listed model
        // class resolves to null.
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
        // A null typeClass throws NullPointerException here. The sets come straight from
        // VcloudConstants, so every caller gets the same instance. Categories with no case get an
        // empty set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return VcloudConstants.DISCOVERY_ITEMS;
            case VM:
                return VcloudConstants.VMS;
            case STORAGE:
                return VcloudConstants.STORAGES;
            case NETWORK:
                return VcloudConstants.NETWORKS;
            case VIRTUAL_DISK:
                return VcloudConstants.VIRTUAL_DISKS;
            case VIRTUAL_NIC:
                return VcloudConstants.VIRTUAL_NICS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // vCloud types have no subtypes, so this is null for every class.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // A null item is accepted because the class lookup ignores it. subType is unused, and an
        // unknown class gives a null display name.
        TypeInfo typeInfo = resolve(clazz, null);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }
}
