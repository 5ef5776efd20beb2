package com.company.product.hypervisors.nutanix.productusage;

import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class JobInfoContext implements ProductUsageContext {

    /**
     * Cluster UUIDs whose sockets were already counted, carried from one updateJobInfo call to the
     * next.
     */
    Set<String> countedNutanixBackup = new HashSet<>();
}
