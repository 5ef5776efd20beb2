/*
 * Registers the four NAS inventory types with the shared type service and answers lookups of a
 * TypeInfo by class, type name or type UUID from maps built once when the class loads. The static
 * block fills three maps from TYPE_INFO_LIST and then registers a new provider instance with
 * InventoryTypeService, so registration happens at class loading, apart from the Spring bean.
 * Type-class queries return fixed one-name sets, and a subtype is derived only for file shares
 * that carry a connection type.
 */
package com.company.product.hypervisors.nas.inventory.facade.type;

import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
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
 * The inventory types of NAS: the discovery item, the group of shares, the file share and its
 * backup object. The file share's subtype is its connection type.
 */
@Component
public class NasInventoryTypeProvider implements InventoryTypeProvider {

	/**
	 * Every lookup map is derived from this list, so a new NAS type needs only an entry here.
	 */
	private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
			TypeInfo.construct(NasConstants.TYPE.NAS_DISCOVERY_ITEM, NasDiscoveryItem.class, "name.nas.di", CommonConstants.HvType.NAS),
			TypeInfo.construct(NasConstants.TYPE.NAS_GROUP, NasGroup.class, "name.nas.group", CommonConstants.HvType.NAS),
			TypeInfo.construct(NasConstants.TYPE.FILE_SHARE, NasFileShare.class, "name.nas.fileshare", CommonConstants.HvType.NAS),
			TypeInfo.construct(NasConstants.TYPE.NAS_BACKUP_OBJECT_PHY, NasPluginBackupObject.class, "name.nas.bo.phy", CommonConstants.HvType.NAS)
	);

	/**
	 * One-element sets returned as they are by getTypesFor, so every caller receives the same
	 * instance.
	 */
	private static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeName());

	private static final Set<String> FILE_SHARES = CollectionUtils.set(NasConstants.TYPE.FILE_SHARE.getTypeName());

	/**
	 * Keyed by the exact Class object, so a subclass of a listed class is not found here.
	 */
	private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

	static {
		// If two entries shared a class, name or UUID, the later put would replace the earlier one
		// in that map.
		for (TypeInfo typeInfo : TYPE_INFO_LIST) {
			CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
			TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
			TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
		}
		// Runs once per class load; the instance registered here is a different object from the
		// Spring-managed bean.
		InventoryTypeService.addProvider(new NasInventoryTypeProvider());
	}

	@Override
	public TypeInfo resolve(Class clazz, @N Identifiable item) {
		// The item plays no part; the class alone decides, and a class not in the list yields
		// null.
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
	public Set<String> getTypesFor(InventoryTypeProvider.TYPE_CLASS typeClass) {
		// Only DISCOVERY_ITEM and FILE_SHARE map to NAS types; every other class gets an empty set
		// rather than null.
		switch (typeClass) {
			case DISCOVERY_ITEM:
				return DISCOVERY_ITEMS;
			case FILE_SHARE:
				return FILE_SHARES;
			default:
				return Collections.emptySet();
		}
	}

	@Override
	public String resolveSubType(Class clazz, Object item) {
		// Both the type check and the null check are needed before calling name(); a share without
		// a connection type, or any other object, gives null.
		if (item instanceof NasFileShare && ((NasFileShare) item).getConnectionType() != null) {
			return ((NasFileShare) item).getConnectionType().name();
		}
		return null;
	}

	@Override
	public String resolveHumanDisplayName(Class clazz, String subType) {
		// The subtype argument is not used, so every file share gets the same display name
		// whatever its connection type.
		return resolve(clazz, null).getDisplayName();
	}
}
