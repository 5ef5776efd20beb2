/*
 * Identifies one source container of a start or stop step by vid, with its id and position.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A container whose machines a step starts or stops.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryStartStopVmActionDetailsContainerDto {

    private Long id;
    private Integer position;
    private String sourceVid;
}
