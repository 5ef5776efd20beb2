package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What a failback step brings back: its objects and containers.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsDto {

    private List<SiteRecoveryFailbackActionDetailsObjectDto> objects;
    private List<SiteRecoveryFailbackActionDetailsContainerDto> containers;
}
