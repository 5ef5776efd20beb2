/*
 * Carries job ids, source vids and a STOP_TYPE. Both arrays may be null when unset.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Stops jobs, all their sources or the given ones.
 */
@Data
@Accessors(chain = true)
public class StopRequestDto {

    private Long[] jobIds;
    private String[] sourceVids;
    private STOP_TYPE stopType;

    public enum STOP_TYPE {
        ALL,
        SPECIFIC
    }
}
