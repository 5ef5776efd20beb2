/*
 * Maps the four Oracle RMAN entity classes to inventory type metadata and answers lookups by
 * class, type name or type UUID. The static initializer builds the TypeInfo list, indexes it into
 * three maps, and then registers a fresh provider instance with InventoryTypeService. Registration
 * therefore happens when the class is initialized, not through the Spring component instance.
 * Because all state is static, every instance answers lookups identically.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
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
public class OracleRmanInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * The list is the single source from which the three lookup maps are built.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST;
    private static final Map<Class, TypeInfo> CLASS_TO_INFO;
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO;
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO;

    static {
        TYPE_INFO_LIST = CollectionUtils.arl(
                TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, OracleRmanDatabase.class, "name.oraclerman.database", CommonConstants.HvType.ORACLERMAN),
                TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP, OracleRmanDatabaseGroup.class, "name.oraclerman.database.group", CommonConstants.HvType.ORACLERMAN),
                TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, OracleRmanDiscoveryItem.class, "name.oraclerman.di", CommonConstants.HvType.ORACLERMAN),
                TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_SAVEPOINT, OracleRmanDatabaseSavepoint.class, "name.oraclerman.database.savepoint", CommonConstants.HvType.ORACLERMAN)
        );
        // Each map is sized to the list. If two entries shared a key, the later one would
        // overwrite the earlier.
        CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // The registered provider is a new instance rather than the Spring bean, and it shares the
        // same static maps.
        InventoryTypeService.addProvider(new OracleRmanInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The lookup uses the exact class as a HashMap key and ignores item, so a subclass or any
        // unlisted class yields null.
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
        // Only DATABASE and DISCOVERY_ITEM have type sets, and every other type class gets an
        // empty set.
        switch (typeClass) {
            case DATABASE:
                return OracleRmanConstants.ORACLE_RMAN_DATABASES;
            case DISCOVERY_ITEM:
                return OracleRmanConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // No Oracle RMAN type defines a subtype here.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // subType is ignored, and an unregistered class makes resolve return null, so this call
        // then throws a NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }

}
