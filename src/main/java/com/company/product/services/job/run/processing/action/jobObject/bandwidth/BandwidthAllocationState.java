/*
 * Immutable Lombok holder for a single nullable bandwidth limit value.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import lombok.Data;

@Data
public class BandwidthAllocationState {

    private final Long bandwidthLimit;
}
