/*
 * Holds the arguments for fetching volatile objects: a parent given as an object, as a string
 * identifier or both, plus a list of type descriptors. Each setter stores its argument as given
 * and returns this, so a request is built in one chained expression, and nothing here checks which
 * fields were set.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.List;

public class GetVolatileObjectsRequest {
    private Identifiable parent;
    private String parentIdentifier;
    private List<HasTypeId> objectTypes;

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public GetVolatileObjectsRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public Identifiable getParent() {
        return parent;
    }

    public GetVolatileObjectsRequest setParent(Identifiable parent) {
        this.parent = parent;
        return this;
    }

    public List<HasTypeId> getObjectTypes() {
        return objectTypes;
    }

    public GetVolatileObjectsRequest setObjectTypes(List<HasTypeId> objectTypes) {
        this.objectTypes = objectTypes;
        return this;
    }
}
