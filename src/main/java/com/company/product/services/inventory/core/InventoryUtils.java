/*
 * Every lookup funnels into get(gr, HasTypeId, id), which turns a type into its model class and
 * asks the GenericResolver for the row. The vid, type-UUID and pair overloads only parse the input
 * and resolve the type first. getExisting, exists and getCollection wrap that same call. The is
 * and isSame helpers compare type names without loading anything.
 */
package com.company.product.services.inventory.core;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Reads inventory items by their vid ("type-id"): the type of the vid names the model class, the
 * id the row. The reads run in the caller's session.
 */
@SuppressWarnings("unchecked")
public final class InventoryUtils {

    private InventoryUtils() {
    }

    /**
     * The item of the vid, or null when the vid is null or malformed, its type has no model class,
     * or no item has its id.
     */
    public static <T> T get(GenericResolver gr, String vid) {
        // Validation runs first, so fromVid below only ever sees a well-formed vid.
        if (!ValidationUtils.isValidVid(vid)) {
            return null;
        }
        // For a vid of the form type-id, such as x-42, the pair holds the type name x and the id
        // 42.
        Pair<String, Long> vidData = InventoryTypeService.fromVid(vid);
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(vidData.getOne());
        // A null type info from the lookup is passed on, and the HasTypeId overload returns null
        // for it.
        return get(gr, typeInfo, vidData.getTwo());
    }

    /**
     * The item of the type's uuid and the id, or null when either is null, the uuid names no known
     * type, or no item has the id.
     */
    public static <T> T get(GenericResolver gr, Long typeUuid, Long id) {
        // Both checks come before the type lookup, so getTypeInfo is never called with a null
        // UUID.
        if (typeUuid == null || id == null) {
            return null;
        }
        return get(gr, InventoryTypeService.getTypeInfo(typeUuid), id);
    }

    /**
     * The item of a parsed vid (type name, id), or null like get(gr, vid).
     */
    public static <T> T get(GenericResolver gr, Pair<String, Long> vidInfo) {
        // A null id is not checked here; the HasTypeId overload returns null for it.
        if (vidInfo == null || vidInfo.getOne() == null) {
            return null;
        }
        return get(gr, InventoryTypeService.getTypeInfoFromTypeName(vidInfo.getOne()), vidInfo.getTwo());
    }

    /**
     * The item of a vid held in an untyped value, such as an operation's property; null like
     * get(gr, vid). A value that is not a vid string fails with ClassCastException.
     */
    public static <T> T get(GenericResolver gr, Object vid) {
        // This is only a cast. A call whose argument is typed String binds to the String overload
        // directly, so only Object-typed values land here, and a null value passes through the
        // cast.
        return get(gr, (String) vid);
    }

    /**
     * The items of the vids that exist, in the order of the vids.
     */
    public static <T> List<T> get(GenericResolver gr, List<String> vids) {
        // A List<String> argument picks this overload over get(gr, Object). Missing items are
        // skipped, so the result can be shorter than vids.
        return getCollection(gr, vids);
    }

    /**
     * The core lookup. A null type or id gives null. A TypeInfo is used as it is, while any other
     * HasTypeId, such as a type enum constant, is resolved by its type name. A type with no model
     * class gives null before the resolver is asked.
     */
    public static <T> T get(GenericResolver gr, HasTypeId type, Long id) {
        if (type == null || id == null) {
            return null;
        }
        TypeInfo typeInfo = type instanceof TypeInfo ? (TypeInfo) type
                : InventoryTypeService.getTypeInfoFromTypeName(type.getTypeName());
        Class clazz = typeInfo == null ? null : typeInfo.getClazz();
        if (clazz == null) {
            return null;
        }
        // The resolver's result is cast to T without a check, so a caller expecting the wrong type
        // fails with ClassCastException at its own assignment.
        return (T) gr.get(clazz, id);
    }

    /**
     * Like get, but an item that can't be found throws ItemNoLongerExistsException.
     */
    public static <T> T getExisting(GenericResolver gr, String vid) {
        // A null from any cause, a bad vid or a missing row, becomes the same exception, so
        // callers can't tell the two apart.
        T item = get(gr, vid);
        if (item == null) {
            throw new ItemNoLongerExistsException("Item " + vid + " no longer exists");
        }
        return item;
    }

    public static <T> T getExisting(GenericResolver gr, Pair<String, Long> vidInfo) {
        T item = get(gr, vidInfo);
        if (item == null) {
            // The message shows the pair as type-id, or null when the pair itself is null. A pair
            // with a null type name prints as null-id, for example null-5.
            throw new ItemNoLongerExistsException("Item " + (vidInfo == null ? null
                    : vidInfo.getOne() + "-" + vidInfo.getTwo()) + " no longer exists");
        }
        return item;
    }

    public static <T> T getExisting(GenericResolver gr, HasTypeId type, Long id) {
        T item = get(gr, type, id);
        if (item == null) {
            // With a null type the message reads null-id, since the ternary yields null before the
            // dash is appended.
            throw new ItemNoLongerExistsException("Item " + (type == null ? null : type.getTypeName()) + "-" + id
                    + " no longer exists");
        }
        return item;
    }

    /**
     * Loads the whole item to test it, so it costs a full read rather than a count.
     */
    public static boolean exists(GenericResolver gr, String vid) {
        return get(gr, vid) != null;
    }

    /**
     * The items of the vids that exist, in the order of the vids.
     */
    public static <T> List<T> getCollection(GenericResolver gr, Collection<String> vids) {
        List<T> result = new ArrayList<>();
        // Null input yields an empty, modifiable list rather than null.
        if (vids == null) {
            return result;
        }
        for (String vid : vids) {
            T item = get(gr, vid);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * True when the vid is valid and of the given type.
     */
    public static boolean is(HasTypeId type, String vid) {
        if (type == null || !ValidationUtils.isValidVid(vid)) {
            return false;
        }
        // Compares only the type part of the vid; neither the id nor whether the item exists is
        // checked.
        return type.getTypeName().equals(InventoryTypeService.fromVid(vid).getOne());
    }

    public static boolean is(TypeInfo typeInfo, HasTypeId type) {
        return typeInfo != null && type != null && Objects.equals(typeInfo.getTypeName(), type.getTypeName());
    }

    /**
     * True when the vid's type is one of the constants of the given type enum.
     */
    public static boolean isVidOfTypeClass(Class<? extends Enum> typeClass, String vid) {
        if (typeClass == null || !ValidationUtils.isValidVid(vid)) {
            return false;
        }
        String typeName = InventoryTypeService.fromVid(vid).getOne();
        // Constants that do not implement HasTypeId are skipped, so an enum none of whose
        // constants implements it always gives false.
        for (Enum constant : typeClass.getEnumConstants()) {
            if (constant instanceof HasTypeId && typeName.equals(((HasTypeId) constant).getTypeName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when both are null, or both are of the same type and have the same id.
     */
    public static boolean isSame(Identifiable one, Identifiable two) {
        if (one == null || two == null) {
            // Two nulls count as the same; one null and one item do not.
            return one == two;
        }
        // Ids can repeat across types, so the type names must match too. Two items that both have
        // id 7 but are of different types are not the same.
        return Objects.equals(one.getId(), two.getId())
                && Objects.equals(InventoryTypeService.getTypeInfoFromInstance(one).getTypeName(),
                InventoryTypeService.getTypeInfoFromInstance(two).getTypeName());
    }

    public static String getName(Identifiable item) {
        // A null-safe name read: a null item gives a null name instead of throwing.
        return item == null ? null : item.getName();
    }
}
