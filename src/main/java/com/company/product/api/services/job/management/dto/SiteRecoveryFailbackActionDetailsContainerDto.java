/*
 * Links one source container of a failback step to its target path, with its own id and position.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A container that a failback step brings back.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsContainerDto {

    private Long id;
    private Integer position;
    private String sourceVid;
    private String targetPath;
}
