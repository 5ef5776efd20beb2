/*
 * Holds collected recovery point size data: per-job entries and totals for points, size and
 * backups, with Lombok setters that return this for chaining.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.call;

import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RecoveryPointSizeReportDataResponse {
    private List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtos;
    private long totalPoints;
    /**
     * Boxed, so it can be null, unlike the primitive totals that default to zero.
     */
    private Long totalSize;
    private int totalBackups;
}
