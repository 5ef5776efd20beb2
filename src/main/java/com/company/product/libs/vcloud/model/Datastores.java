/*
 * Holds the datastore rows of one query result.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The datastores of a query. The list is never null.
 */
public class Datastores {

    private final List<DatastoreRecord> datastoreRecords = new ArrayList<>();

    /**
     * The live list is returned, so rows are added through this getter.
     */
    public List<DatastoreRecord> getDatastoreRecords() {
        return datastoreRecords;
    }

    @Override
    public String toString() {
        return "Datastores{" + datastoreRecords.size() + " records}";
    }
}
