/*
 * Registers the HPE Nimble model classes with the inventory type system and answers lookups from
 * class, type name or numeric type id to their TypeInfo. A static initializer builds three index
 * maps from one list of TypeInfo entries. It then adds a new provider instance to
 * InventoryTypeService when the class is first loaded. Only the discovery-item type name is
 * reported for the discovery-item type class.
 */
package com.company.product.hypervisors.nimble.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
public class HpeNimbleInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * The type uuid is the String hashCode of value widened to long, so it always lies in the int
     * range and changes if value is renamed.
     */
    public static enum TYPE implements HasTypeId {
        HPE_NIMBLE_DISCOVERY_ITEM ("HPE_NIMBLE_DISCOVERY_ITEM"),
        HPE_NIMBLE_VOLUME ("HPE_NIMBLE_VOLUME"),
        HPE_NIMBLE_SNAPSHOT ("HPE_NIMBLE_SNAPSHOT");

        @Getter
        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return this.name();
        }
    }

    /**
     * Only the discovery item and volume constants get a TypeInfo. HPE_NIMBLE_SNAPSHOT has none
     * here, so no lookup below returns one for it.
     */
    private static final List<TypeInfo> HPE_NIMBLE_TYPE_INFO = Arrays.asList(
            TypeInfo.construct(TYPE.HPE_NIMBLE_DISCOVERY_ITEM, HpeNimbleDiscoveryItem.class,
                    "name.hpe_nimble.di", CommonConstants.HvType.HPE_NIMBLE),
            TypeInfo.construct(TYPE.HPE_NIMBLE_VOLUME, HpeNimbleVolume.class,
                    "name.hpe_nimble.volume", CommonConstants.HvType.HPE_NIMBLE)
    );

    private static final Set<String> NIMBLE_DISCOVERY_ITEM_TYPES = new HashSet<>(Collections.singletonList(TYPE.HPE_NIMBLE_DISCOVERY_ITEM.name()));

    /**
     * Sized from the list above, which must be declared first because static fields initialize in
     * textual order.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());

    private static final Map<String, TypeInfo> TYPE_NAME_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());

    private static final Map<Long, TypeInfo> TYPE_UUID_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());

    // Index the type infos by class, name and uuid, then register this provider
    static {
        for (TypeInfo typeInfo : HPE_NIMBLE_TYPE_INFO) {
            CLASS_TO_TYPE_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_TYPE_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_TYPE_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // The registered provider is created with new, separate from the Spring-managed bean.
        // Since all lookup data is static, both instances answer alike.
        InventoryTypeService.addProvider(new HpeNimbleInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, Identifiable item) {
        return CLASS_TO_TYPE_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_TYPE_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_TYPE_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // DISCOVERY_ITEM gets the one-name set. Every other type class gets an empty set.
        if (typeClass == TYPE_CLASS.DISCOVERY_ITEM) {
            return NIMBLE_DISCOVERY_ITEM_TYPES;
        }
        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        return null;
    }
}
