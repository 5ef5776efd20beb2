package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;
import com.company.product.utils.CollectionUtils;

import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifier of a licensing object which VMs of one hypervisor can share (e.g. physical host id/name
 * for ESX-hypervisor). Two identifiers are equal when their uuids are equal.
 */
@Getter
@Setter
@ToString
public class LicensedUnitIdentifier {

    /**
     * Hypervisor type
     */
    private CommonConstants.HvType hvType;
    /**
     * Licensing object type
     */
    private String type;
    /**
     * Identifier depending on the hypervisor platform
     */
    private String identifier;
    /**
     * Set of protected VM physical ids sharing this identifier.
     */
    private Set<String> protectedVids;

    /**
     * Description of target licensing object, initially the resource name.
     */
    private String description;

    /**
     * Actual name of the resource.
     */
    private String resourceName;

    /**
     * The description starts as the resource name, and the vid set starts with the single given
     * vid.
     */
    public LicensedUnitIdentifier(
        CommonConstants.HvType hvType,
        String type,
        String identifier,
        String resourceName,
        String protectedVid
    ) {
        this.hvType = hvType;
        this.type = type;
        this.identifier = identifier;
        this.resourceName = resourceName;
        this.description = resourceName;
        // addProtectedVids adds into this set in place.
        protectedVids = CollectionUtils.set(protectedVid);
    }

    public void addProtectedVids(Set<String> protectedVids) {
        this.protectedVids.addAll(protectedVids);
    }

    /**
     * Joins hvType, type and identifier with underscores. A null type or identifier shows as the
     * text "null". A null hvType throws NullPointerException.
     */
    public String toUuid() {
        return hvType.toString() + '_' + type + '_' + identifier;
    }

    /**
     * Only the uuid is compared, so protectedVids, description and resourceName play no part in
     * equality.
     */
    @Override
    public boolean equals(Object comparedObject) {
        if (this == comparedObject) return true;
        if (comparedObject == null || getClass() != comparedObject.getClass()) return false;
        LicensedUnitIdentifier otherIdentifier = (LicensedUnitIdentifier) comparedObject;
        return (toUuid().equals(otherIdentifier.toUuid()));
    }

    /**
     * Built from the same three fields that make up toUuid.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hvType, type, identifier);
    }
}
