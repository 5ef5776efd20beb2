/*
 * Registers the three S3-compatible inventory types (discovery item, bucket, region) with the
 * inventory type service and answers lookups for them. The static list is the single source: the
 * static initializer indexes it into three maps keyed by model class, type name and type uuid,
 * then registers a provider instance. Every resolve call is a plain map read against that shared
 * static state, and unknown keys give null. Only discovery items are reported per type class, and
 * no subtypes are defined.
 */
package com.company.product.hypervisors.s3compatible.inventory.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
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
public class S3CompatibleInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Each entry ties a type constant to its model class, a display-name message key and the
     * S3_COMPATIBLE hypervisor type; adding a type here is enough for all three lookups to find
     * it.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(new TypeInfo[]{
            TypeInfo.construct(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, S3CompatibleDiscoveryItem.class, "name.s3_compatible.di", CommonConstants.HvType.S3_COMPATIBLE),
            TypeInfo.construct(S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET, S3CompatibleBucket.class, "name.s3_compatible.bucket", CommonConstants.HvType.S3_COMPATIBLE),
            TypeInfo.construct(S3CompatibleConstants.TYPE.S3_COMPATIBLE_REGION, S3CompatibleRegion.class, "name.s3_compatible.region", CommonConstants.HvType.S3_COMPATIBLE)
    });

    /**
     * Map with TypeInfo.getClazz as key.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    /**
     * Map with TypeInfo.getTypeName as key.
     */
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    /**
     * Map with TypeInfo.getTypeUuid as key.
     */
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // Static fields initialize in textual order, so the maps exist before this loop runs. If
        // two entries shared a class, name or uuid, the later one would silently replace the
        // earlier in that map.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration happens once, when the class is initialized, and only after the maps are
        // filled. The registered instance is not the Spring bean, but both read the same static
        // maps.
        InventoryTypeService.addProvider(new S3CompatibleInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item argument is ignored and the match is on the exact class, so a subclass of a
        // listed model class resolves to null.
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
        // Only DISCOVERY_ITEM returns a set; every other type class falls through to the empty
        // set. A null typeClass makes the switch throw NullPointerException.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return S3CompatibleConstants.DISCOVERY_ITEMS;
        }
        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // No S3-compatible type has subtypes, so every item resolves to a null subtype.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // The subType is ignored. For a class not in the list, resolve returns null and this call
        // throws NullPointerException.
        return this.resolve(clazz, null).getDisplayName();
    }
}
