/*
 * Holds one VM's name, its run and success counts, and its last recovery point text; setters
 * chain.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class ReportVmStatsInfoDto {
    private String name;
    private int runCount;
    private int successCount;
    private String lastRecoverPoint;
}
