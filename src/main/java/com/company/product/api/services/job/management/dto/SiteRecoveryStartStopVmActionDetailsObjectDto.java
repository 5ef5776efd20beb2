/*
 * Identifies one machine of a start or stop step by vid and records the vid of the container it
 * belongs to.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A machine that a step starts or stops.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryStartStopVmActionDetailsObjectDto {

    private Long id;
    private Integer position;
    private String sourceVid;
    private String parentContainerSourceVid;
}
