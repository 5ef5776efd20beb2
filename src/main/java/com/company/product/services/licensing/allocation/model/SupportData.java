/*
 * Serializable bundle of per-host usage info, per-tenant allocation info and a UsageInfo snapshot;
 * Lombok generates getters, setters and an all-fields constructor.
 */
package com.company.product.services.licensing.allocation.model;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class SupportData implements Serializable {

    private Map<String, UsedHostInfo> hostToInfo;

    private Map<String, AllocationInfo> tenantAllocationInfo;

    private UsageInfo usageInfo;

}
