/*
 * Keeps the two Azure TypeInfo records and indexes them three ways: by class, by type name and by
 * type uuid. Static maps, filled once by the static block, hold these indexes. The resolve methods
 * are plain map lookups that return null for anything not Azure. The instance registered in the
 * static block and any instance Spring creates read the same static maps.
 */
package com.company.product.hypervisors.azure.inventory.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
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
 * The inventory types of Azure: storage accounts and their blob containers. The provider registers itself with InventoryTypeService when the class loads.
 */
@Component
public class AzureInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Each entry pairs a type constant and its model class with a display-name key and the AZURE
     * hypervisor type.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(new TypeInfo[]{
            TypeInfo.construct(AzureConstants.TYPE.AZURE_DISCOVERY_ITEM, AzureDiscoveryItem.class, "name.azure.di", CommonConstants.HvType.AZURE),
            TypeInfo.construct(AzureConstants.TYPE.AZURE_BLOB_CONTAINER, AzureBlobContainer.class, "name.azure.blob_container", CommonConstants.HvType.AZURE)
    });

    /**
     * The three maps are sized to the list, one entry per type in each.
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
        // Registration comes after the maps are filled, so the registered provider can resolve
        // types as soon as it is added.
        InventoryTypeService.addProvider(new AzureInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Only an exact class match is found; a subclass gives null. The item argument is not
        // read.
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
        // Only DISCOVERY_ITEM gives the Azure types. Every other class gives an empty set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return AzureConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Azure types have no subtypes.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The subType is ignored. clazz must be one of the two Azure classes, because for any
        // other class resolve returns null and getDisplayName throws.
        return this.resolve(clazz, null).getDisplayName();
    }
}
