/*
 * Mutable holder for virtual center records, filled by callers through the returned list; toString
 * gives only the count, e.g. "VirtualCenters{1 records}".
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenters of a query. The list is never null.
 */
public class VirtualCenters {

    private final List<VirtualCenterRecord> virtualCenterRecords = new ArrayList<>();

    public List<VirtualCenterRecord> getVirtualCenterRecords() {
        return virtualCenterRecords;
    }

    @Override
    public String toString() {
        return "VirtualCenters{" + virtualCenterRecords.size() + " records}";
    }
}
