/*
 * Carries the set of host UUIDs already counted across successive job-info updates, so each host's
 * socket count is added only once.
 */
package com.company.product.hypervisors.vcloud.productusage;

import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

// not thread safe
@Data
public class JobInfoContext implements ProductUsageContext {

    Set<String> countedVcloudBackup;  // hostUUIDs

    public JobInfoContext() {
        countedVcloudBackup = new HashSet<>();
    }
}
