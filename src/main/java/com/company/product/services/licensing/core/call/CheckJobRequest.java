/*
 * Holds a job, its licensing state and socket limits; Lombok generates the accessors, and each
 * setter returns this for chaining.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.model.LicensingState;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckJobRequest {

    private Job job;
    private LicensingState state;
    /**
     * Boxed, so either limit may stay null.
     */
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
}
