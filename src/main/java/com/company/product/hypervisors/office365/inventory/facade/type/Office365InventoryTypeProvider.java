/*
 * Keeps a fixed table of Microsoft 365 TypeInfo entries and answers type lookups from three maps
 * built from that table. The maps are keyed by class, type name and type UUID. A static
 * initializer fills the maps and then registers an instance with InventoryTypeService. Every
 * resolve method is a plain map lookup that returns null for an unknown key. getTypesFor maps a
 * few type classes to a single type name each.
 */
package com.company.product.hypervisors.office365.inventory.facade.type;

import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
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
 * Maps the Microsoft 365 entity classes, type names and type UUIDs to their TypeInfo, and tells
 * which types are mailboxes, drives, sites, teams and discovery items.
 */
@Component
public class Office365InventoryTypeProvider implements InventoryTypeProvider {

    /**
     * This list is the single source for all three maps. Adding a type here adds it to every
     * lookup.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST;
    private static final Map<Class, TypeInfo> CLASS_TO_INFO;
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO;
    /**
     * The maps are static, so the Spring bean and the registered instance answer from the same
     * data.
     */
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO;

    static {
        TYPE_INFO_LIST = CollectionUtils.arl(
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, Office365DiscoveryItem.class, "name.office365.di", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TYPE_GROUP, Office365TypeGroup.class, "name.office365.type.group", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, ExchangeMailbox.class, "name.office365.mailbox", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER, ExchangeFolder.class, "name.office365.folder", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_ONE_DRIVE, OneDrive.class, "name.office365.onedrive", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_SHARE_POINT, SharePoint.class, "name.office365.site", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TEAM, Team.class, "name.office365.team", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL, TeamChannel.class, "name.office365.team.channel", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_GROUP, Office365Group.class, "name.office365.group", CommonConstants.HvType.OFFICE365),
                // a licensed user has no entity of its own
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_USER, null, "name.office365.user", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_BACKUP_OBJECT_PHY, Office365PluginBackupObject.class, "name.office365.bo.phy", CommonConstants.HvType.OFFICE365)
        );
        // Each map is sized to the list; no map holds more entries than the list.
        CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            // The user entry has no class, so it is left out of the class map. It can be found
            // only by type name or UUID.
            if (typeInfo.getClazz() != null) {
                CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            // If two entries shared a name or UUID, the later one in the list would overwrite the
            // earlier one.
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration runs after the maps are filled, so the registered provider can answer as
        // soon as it is added. It uses its own instance, separate from the bean that Spring
        // creates from @Component.
        InventoryTypeService.addProvider(new Office365InventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // Only the exact class is looked up, and item is ignored. A subclass of a listed entity,
        // or a null class, returns null.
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
        // A null typeClass makes the switch throw NullPointerException.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return Collections.singleton(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeName());
            case MAILBOX:
                return Collections.singleton(Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX.getTypeName());
            case DRIVE:
                return Collections.singleton(Office365Constants.TYPE.OFFICE365_ONE_DRIVE.getTypeName());
            case SITE:
                return Collections.singleton(Office365Constants.TYPE.OFFICE365_SHARE_POINT.getTypeName());
            case TEAM:
                return Collections.singleton(Office365Constants.TYPE.OFFICE365_TEAM.getTypeName());
            // Type group, folder, channel, group, user and backup object types are never returned
            // for any type class.
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Every type has no sub type, so the subType passed to resolveHumanDisplayName is ignored.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // clazz must be one of the classes that have an entry in the class map. For any other
        // class, resolve returns null before getDisplayName is called.
        return resolve(clazz, null).getDisplayName();
    }
}
