/*
 * Holds a transporter's summary as chained fields. The two load limits are boxed and may stay
 * null, while the running job count and the current total load are primitives that read 0 when
 * never set.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import com.company.product.services.core.state.Stateful;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The summary of a transporter a job uses: its host, its state and load (jobs running, load
 * used) against its load limits.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostSummaryDto {
    private String hostname;
    private Stateful.STATE state;
    private Integer maxLoadFactor;
    private Integer additionalLoadFactor;
    private int jobs;
    private int currentTotalLoad;
}
