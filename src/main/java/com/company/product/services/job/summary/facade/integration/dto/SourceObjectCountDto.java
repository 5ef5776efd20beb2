/*
 * Immutable holder for a VM count and a VM template count, with Lombok getters and no value
 * checks.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import lombok.Getter;

@Getter
public class SourceObjectCountDto {
    private final int vmCount;
    private final int vmTemplateCount;

    public SourceObjectCountDto(int vmCount, int vmTemplateCount) {
        this.vmCount = vmCount;
        this.vmTemplateCount = vmTemplateCount;
    }

}
