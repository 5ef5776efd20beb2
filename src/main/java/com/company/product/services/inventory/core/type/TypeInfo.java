/*
 * Describes an inventory type: its id, name, value, backing class, the HasTypeId it came from,
 * i18n display-name keys and its HvType. Instances come from direct (every field given), construct
 * (copied from an existing HasTypeId) or the public constructor. The last two derive the short
 * display key by appending ".short" to displayName. The display getters translate the stored keys
 * through Lang, except for the UNKNOWN type name, whose stored text is returned unchanged.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;

public class TypeInfo implements HasTypeId {
    /**
     * EMPTY has a non-null id (-1), so isValid is true for it, while isHvSpecific is false because
     * its HvType is NONE.
     */
    public static final TypeInfo EMPTY = new TypeInfo(-1L, null, null, "common.na", CommonConstants.HvType.NONE, null);

    private Class clazz;
    private Long typeUuid;
    private String typeName;
    private String typeValue;
    private HasTypeId type;
    private String displayName;
    private String displayNameShort;
    private CommonConstants.HvType hvType;

    private TypeInfo(){

    }

    /**
     * Unlike construct, this takes the short display key as given instead of deriving it from
     * displayName.
     */
    public static TypeInfo direct(Long id, Class clazz, String name, String displayName, String displayNameShort, String typeValue, CommonConstants.HvType hvType, HasTypeId type){
        TypeInfo ti = new TypeInfo();
        ti.clazz = clazz;
        ti.typeUuid = id;
        ti.typeName = name;
        ti.displayName = displayName;
        ti.displayNameShort = displayNameShort;
        ti.hvType = hvType;
        ti.type = type;
        ti.typeValue = typeValue;
        return ti;
    }

    /**
     * builds TypeInfo from an existing type; the short display name key is derived from displayName
     */
    public static TypeInfo construct(HasTypeId type, Class clazz, String displayName, CommonConstants.HvType hvType){
        TypeInfo ti = new TypeInfo();
        ti.clazz = clazz;
        ti.typeUuid = type.getTypeUuid();
        ti.typeName = type.getTypeName();
        ti.typeValue = type.getValue();
        ti.displayName = displayName;
        ti.displayNameShort = displayName + ".short";
        ti.hvType = hvType;
        ti.type = type;
        return ti;
    }

    /**
     * Leaves typeValue null, so getValue returns null for instances built here. For example,
     * displayName "a.b" yields the short key "a.b.short".
     */
    public TypeInfo(Long typeUuid, Class clazz, String name, String displayName, CommonConstants.HvType hvType, HasTypeId type) {
        this.typeUuid = typeUuid;
        this.clazz = clazz;
        this.typeName = name;
        this.displayName = displayName;
        this.displayNameShort = displayName + ".short";
        this.hvType = hvType;
        this.type = type;
    }

    public boolean isValid(){
        // Validity depends only on the id being set; the other fields may still be null.
        return typeUuid != null;
    }

    public boolean isHvSpecific(){
        // True only for a valid info whose HvType is neither null nor NONE.
        return isValid() && hvType != null && !CommonConstants.HvType.NONE.equals(hvType);
    }

    public HasTypeId getType() {
        return type;
    }

    public Class getClazz() {
        return clazz;
    }

    @Override
    public Long getTypeUuid() {
        return typeUuid;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getValue() {
        return typeValue;
    }

    public String getDisplayName() {
        // For the UNKNOWN type name, displayName is returned without a Lang lookup; every other
        // type name has it looked up.
        return ResourceConstants.TYPE.UNKNOWN.name().equals(typeName) ?
                displayName : Lang.get(displayName);
    }
    public String getDisplayNameShort() {
        return ResourceConstants.TYPE.UNKNOWN.name().equals(typeName) ?
                displayNameShort : Lang.get(displayNameShort);
    }
    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
