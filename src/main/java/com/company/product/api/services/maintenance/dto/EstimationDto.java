/*
 * The size is a nullable Long, so a missing estimate reads as null rather than 0.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Estimated size of an export bundle, in bytes.
 */
@Data
@Accessors(chain = true)
public class EstimationDto {

    private Long size;
}
