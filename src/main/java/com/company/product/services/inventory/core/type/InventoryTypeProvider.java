/*
 * Each resolve overload answers one kind of lookup: by model class with an optional instance, by
 * type name, or by type UUID. getTypesFor lists a provider's names for one TYPE_CLASS. The
 * remaining two methods give a subtype string for a class and item, and a display name for a class
 * and subtype.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

import java.util.Set;

/**
 * Resolves the inventory types of a hypervisor or plugin that the built-in table of
 * InventoryTypeService does not hold. A provider registers itself through
 * InventoryTypeService.addProvider.
 */
public interface InventoryTypeProvider {

    /**
     * The classes of types that InventoryTypeService can ask a provider about.
     */
    enum TYPE_CLASS {
        VM,
        DISCOVERY_ITEM,
        STORAGE,
        NETWORK,
        VIRTUAL_DISK,
        VIRTUAL_NIC,
        VOLUME,
        BACKUP,
        DATABASE,
        MAILBOX,
        DRIVE,
        SITE,
        TEAM,
        FILE_SHARE
    }

    /**
     * The type of a model class, or null when the provider does not know it.
     */
    TypeInfo resolve(Class clazz, @N Identifiable item);

    /**
     * Lookup by type name; like the class overload, it is answered only for types the provider
     * knows.
     */
    TypeInfo resolve(String typeName);

    /**
     * Lookup by type UUID, the same value the alarms here return as RParam.
     */
    TypeInfo resolve(Long typeUuid);

    /**
     * The type names of the provider that belong to the class; never null.
     */
    Set<String> getTypesFor(TYPE_CLASS typeClass);

    /**
     * Gives a subtype string for an item of the class; the item is typed as Object, not
     * Identifiable.
     */
    String resolveSubType(Class clazz, Object item);

    /**
     * Turns a class and a subtype string into a name meant for display.
     */
    String resolveHumanDisplayName(Class clazz, String subType);
}
