/*
 * Mutable holder for vApp records, filled through the list the getter returns; toString prints
 * only the count, e.g. "VApps{2 records}".
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The vApps of one or more queries. The list is never null.
 */
public class VApps {

    private final List<VAppRecord> vAppRecords = new ArrayList<>();

    public List<VAppRecord> getVAppRecords() {
        return vAppRecords;
    }

    @Override
    public String toString() {
        return "VApps{" + vAppRecords.size() + " records}";
    }
}
