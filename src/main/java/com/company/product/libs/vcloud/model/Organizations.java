/*
 * Mutable holder for organization records; callers add to the list the getter returns, and
 * toString prints only the count, e.g. "Organizations{3 records}".
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The organizations of a query. The list is never null.
 */
public class Organizations {

    private final List<OrgRecord> orgRecords = new ArrayList<>();

    public List<OrgRecord> getOrgRecords() {
        return orgRecords;
    }

    @Override
    public String toString() {
        return "Organizations{" + orgRecords.size() + " records}";
    }
}
