/*
 * Holds a datastore summary that VmwareJobSummaryIntegration fills with chained setters: capacity,
 * free space and location.
 */
package com.company.product.hypervisors.vmware.job.summary.facade.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The summary of a datastore a job writes to: its capacity, free space and where it is.
 */
@Setter
@Getter
@Accessors(chain = true)
@NoArgsConstructor
public class DatastoreSummaryDto {

    /**
     * Set from the datastore's capacity, while free comes from its free space.
     */
    private Long size;
    private Long free;
    /**
     * The parent's name, or null when the parent is not Identifiable.
     */
    private String location;
}
