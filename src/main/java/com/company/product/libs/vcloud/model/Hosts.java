/*
 * Holds the host rows of one query result.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts of a query. The list is never null.
 */
public class Hosts {

    private final List<HostRecord> hostRecords = new ArrayList<>();

    /**
     * Returns the live list, so callers add rows through it and see every later change.
     */
    public List<HostRecord> getHostRecords() {
        return hostRecords;
    }

    @Override
    public String toString() {
        return "Hosts{" + hostRecords.size() + " records}";
    }
}
