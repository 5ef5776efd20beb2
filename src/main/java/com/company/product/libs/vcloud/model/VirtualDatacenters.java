/*
 * Mutable holder for datacenter records, filled through the returned list; toString gives only the
 * count, e.g. "VirtualDatacenters{2 records}".
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The virtual datacenters of a query. The list is never null.
 */
public class VirtualDatacenters {

    private final List<VdcRecord> vdcRecords = new ArrayList<>();

    public List<VdcRecord> getVdcRecords() {
        return vdcRecords;
    }

    @Override
    public String toString() {
        return "VirtualDatacenters{" + vdcRecords.size() + " records}";
    }
}
