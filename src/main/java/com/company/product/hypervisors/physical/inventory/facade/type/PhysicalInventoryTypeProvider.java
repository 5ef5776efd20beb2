/*
 * Registers the inventory type metadata for physical objects (machines, their hardware, disks,
 * volumes, discovery items, groups and backup objects) and answers lookups against it. A static
 * block indexes the fixed TypeInfo list by class, type name and type uuid, then registers a new
 * instance with InventoryTypeService when the class loads, independent of the Spring-managed bean.
 * The resolve methods are plain map reads, and the remaining methods map type classes to constant
 * sets and derive sub types and display names.
 */
package com.company.product.hypervisors.physical.inventory.facade.type;

import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.Cpu;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.Nic;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.VideoAdapter;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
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
public class PhysicalInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * The volume snapshot entry has no model class, so it is stored under a null key in
     * CLASS_TO_INFO and is normally found by name or uuid.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
        // physical machine
        TypeInfo.construct(PhysicalConstants.TYPE.PM, PhysicalMachine.class, "name.physical.pm", CommonConstants.HvType.PHYSICAL),

        // nics
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_NIC, Nic.class, "name.physical.nic", CommonConstants.HvType.PHYSICAL),

        // cpus
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_CPU, Cpu.class, "name.physical.cpu", CommonConstants.HvType.PHYSICAL),

        // video adapters
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_VIDEO_ADAPTER, VideoAdapter.class, "name.physical.video.adapter", CommonConstants.HvType.PHYSICAL),

        // disks
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_DISK, Disk.class, "name.physical.disk", CommonConstants.HvType.PHYSICAL),

        // volumes
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_VOLUME, Volume.class, "name.physical.volume", CommonConstants.HvType.PHYSICAL),

        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_VOLUME_SNAPSHOT, null, "name.physical.volume.snapshot", CommonConstants.HvType.PHYSICAL),

        // discovery items
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, PhysicalDiscoveryItem.class, "name.physical.di", CommonConstants.HvType.PHYSICAL),

        // machine groups
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_MACHINE_GROUP, PhysicalMachineGroup.class, "name.physical.machine.group", CommonConstants.HvType.PHYSICAL),

        // backup objects
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_BACKUP_OBJECT_PHY, PhysicalPluginBackupObject.class, "name.physical.bo.phy", CommonConstants.HvType.PHYSICAL),

        // file level backup objects
        TypeInfo.construct(PhysicalConstants.TYPE.PHYSICAL_FILE_LEVEL_BACKUP_OBJECT_PHY, FileLevelPluginBackupObject.class, "name.physical.filelevel.bo.phy", CommonConstants.HvType.PHYSICAL)

    );

    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // If two entries share a class, name or uuid, the later one in the list replaces the
        // earlier in that map.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Registration depends on class loading, so the provider is known to InventoryTypeService
        // only after this class has been touched.
        InventoryTypeService.addProvider(new PhysicalInventoryTypeProvider());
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
        // Only these five type classes have physical members; any other class yields an empty set
        // rather than null.
        switch (typeClass) {
            case VIRTUAL_DISK:
                return PhysicalConstants.PHYSICAL_DISKS;
            case VOLUME:
                return PhysicalConstants.PHYSICAL_VOLUMES;
            case VIRTUAL_NIC:
                return PhysicalConstants.PHYSICAL_NICS;
            case VM:
                return PhysicalConstants.PMS;
            case DISCOVERY_ITEM:
                return PhysicalConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Only a PhysicalMachine has a sub type, taken from the name of its type enum; every other
        // item gets null.
        String subType = null;

        if (item instanceof PhysicalMachine) {
            final PhysicalMachine pm = (PhysicalMachine) item;

            return pm.getType().name();
        }

        return subType;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The sub type is ignored, and clazz must be registered because the lookup result is
        // dereferenced directly.
        return resolve(clazz, null).getDisplayName();
    }

}
