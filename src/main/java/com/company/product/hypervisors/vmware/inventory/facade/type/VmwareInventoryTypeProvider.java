/*
 * Answers InventoryTypeService lookups for the plugin's types from three maps, keyed by class,
 * type name and type uuid. All three are filled once from TYPE_INFO_LIST in the static
 * initialiser. Lookups return null for anything unregistered, and the provider reports no types
 * for any type class and no subtypes.
 */
package com.company.product.hypervisors.vmware.inventory.facade.type;

import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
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
 * The inventory types of the VMware plugin that a repository's import reads: its backup object. It
 * registers itself with InventoryTypeService when the class loads.
 */
@Component
public class VmwareInventoryTypeProvider implements InventoryTypeProvider {

    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_BACKUP_OBJECT_PHY, VmwarePluginBackupObject.class, "name.vmware.bo.phy", VmwareConstants.HV_TYPE)
    );

    /**
     * Each map is sized to the list, and a TypeInfo added to TYPE_INFO_LIST reaches all three maps
     * with no other change.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registers its own new instance when the class loads; every instance reads the same
        // static maps, so any of them gives the same answers.
        InventoryTypeService.addProvider(new VmwareInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item is ignored, and only the exact class key matches, so a subclass is not
        // resolved.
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
        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // A class with no TypeInfo makes resolve return null, so this call throws
        // NullPointerException; the subtype is ignored.
        return resolve(clazz, null).getDisplayName();
    }
}
