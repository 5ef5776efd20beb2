/*
 * Mutable holder for VM records, filled through the returned list; toString gives only the count,
 * e.g. "Vms{4 records}".
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The VMs of a vApp. The list is never null.
 */
public class Vms {

    private final List<VmRecord> vmRecords = new ArrayList<>();

    public List<VmRecord> getVmRecords() {
        return vmRecords;
    }

    @Override
    public String toString() {
        return "Vms{" + vmRecords.size() + " records}";
    }
}
