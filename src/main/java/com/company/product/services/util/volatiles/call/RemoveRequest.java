/*
 * Holds the arguments of a removal: a parent described three ways (object, string identifier and
 * type), lists of object types and object identifiers, and a filter closure. Each setter assigns
 * its argument and returns this, so calls chain; any field never set stays null, and no required
 * combination is enforced here.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.List;

public class RemoveRequest {
    private Identifiable parent;
    private String parentIdentifier;
    private HasTypeId parentType;
    private List<HasTypeId> objectTypes;
    /**
     * The setter keeps the caller's list reference, so later changes the caller makes to that list
     * are seen through this request.
     */
    private List<String> objectIdentifiers;
    /**
     * This class only stores the closure; it never invokes it.
     */
    private ExecuteParamClosure filterClosure;

    public Identifiable getParent() {
        return parent;
    }

    public RemoveRequest setParent(Identifiable parent) {
        this.parent = parent;
        return this;
    }

    public HasTypeId getParentType() {
        return parentType;
    }

    public RemoveRequest setParentType(HasTypeId parentType) {
        this.parentType = parentType;
        return this;
    }

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public RemoveRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public List<HasTypeId> getObjectTypes() {
        return objectTypes;
    }

    public RemoveRequest setObjectTypes(List<HasTypeId> objectTypes) {
        this.objectTypes = objectTypes;
        return this;
    }

    public List<String> getObjectIdentifiers() {
        return objectIdentifiers;
    }

    public RemoveRequest setObjectIdentifiers(List<String> objectIdentifiers) {
        this.objectIdentifiers = objectIdentifiers;
        return this;
    }

    public ExecuteParamClosure getFilterClosure() {
        return filterClosure;
    }

    public RemoveRequest setFilterClosure(ExecuteParamClosure filterClosure) {
        this.filterClosure = filterClosure;
        return this;
    }
}
