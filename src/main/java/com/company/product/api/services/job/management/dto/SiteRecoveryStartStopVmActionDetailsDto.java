/*
 * Lists the machines and containers that a start or stop step covers. Both lists may be null, and
 * the same details serve both directions.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The machines and containers that a step starts or stops.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryStartStopVmActionDetailsDto {

    private List<SiteRecoveryStartStopVmActionDetailsObjectDto> objects;
    private List<SiteRecoveryStartStopVmActionDetailsContainerDto> containers;
}
