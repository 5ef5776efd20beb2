/*
 * Lets code fill any holder the same way: get an object of the right kind from
 * createNewSourceObject, set it up, then pass it to addSourceObject.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

/**
 * Holds the source objects of a job or of a site recovery action.
 */
public interface HasSourceObjects {

    List<? extends SourceObject> getObjects();

    void addSourceObject(SourceObject sourceObject);

    /**
     * A new, unsaved source object of the kind this holder keeps; it is not added.
     */
    SourceObject createNewSourceObject();
}
