/*
 * Registers HPE 3PAR's single inventory type with InventoryTypeService and answers its lookups
 * from static maps. When the class loads, a static list is indexed by class, type name and type
 * UUID. The instance created there is the one InventoryTypeService receives. Lookups for anything
 * outside the list return null or an empty set.
 */
package com.company.product.hypervisors.hpe3par.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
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
 * Holds no instance state; every instance answers from the same static maps.
 */
@Component
public class Hpe3ParInventoryTypeProvider implements InventoryTypeProvider
{
	/**
	 * Each entry ties a type name, model class, display-name key and hypervisor type. The three
	 * lookup maps are built from this list, so an entry added here becomes resolvable by class,
	 * name and UUID.
	 */
	private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
			TypeInfo.construct(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM, Hpe3ParDiscoveryItem.class, "name.hpe3par.di", CommonConstants.HvType.HPE3PAR)
	);

	/**
	 * Returned as is by getTypesFor, so every caller gets this one set.
	 */
	private static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeName());

	/**
	 * Sized to the list. Only the static block fills the three maps, and it fills all three
	 * together, so they hold the same entries.
	 */
	private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

	/**
	 * The maps are filled before the provider is registered, so any lookup through the registered
	 * instance sees every entry. Registration runs on class load and uses its own instance, not
	 * the Spring bean.
	 */
	static
	{
		// If two entries shared a class, name or UUID, the later one in the list would overwrite
		// the earlier one in that map.
		for (TypeInfo typeInfo : TYPE_INFO_LIST)
		{
			CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
			TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
			TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
		}
		InventoryTypeService.addProvider(new Hpe3ParInventoryTypeProvider());
	}

	@Override
	public TypeInfo resolve(Class clazz, @N Identifiable item)
	{
		// The item is ignored and resolution is by class alone. An unlisted class gives null.
		return CLASS_TO_INFO.get(clazz);
	}

	/**
	 * An exact, case-sensitive key match; an unknown or null name gives null.
	 */
	@Override
	public TypeInfo resolve(String typeName)
	{
		return TYPE_NAME_TO_INFO.get(typeName);
	}

	/**
	 * An unknown UUID gives null; the Long key is matched by value.
	 */
	@Override
	public TypeInfo resolve(Long typeUuid)
	{
		return TYPE_UUID_TO_INFO.get(typeUuid);
	}

	@Override
	public Set<String> getTypesFor(InventoryTypeProvider.TYPE_CLASS typeClass)
	{
		// Only the discovery item is an HPE 3PAR type.
		switch (typeClass)
		{
			case DISCOVERY_ITEM:
				return DISCOVERY_ITEMS;
		}
		return Collections.emptySet();
	}

	/**
	 * Always null; 3PAR items carry no subtype.
	 */
	@Override
	public String resolveSubType(Class clazz, Object item)
	{
		return null;
	}

	@Override
	public String resolveHumanDisplayName(Class clazz, String subType)
	{
		// The subtype is ignored. A class not in the list makes resolve return null, and this line
		// then throws NullPointerException.
		return resolve(clazz, null).getDisplayName();
	}
}
