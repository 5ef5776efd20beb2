/*
 * Base of the tape target summaries: each subclass gives its type through getType instead of a
 * stored field, and an unset cartridge count reads 0.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The summary of a tape target of a job: which one, and how many cartridges it holds.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class TapeTargetStorageSummaryDto {
    private String vid;
    private int tapeCartridgeCount;

    public abstract TapeTargetStorageType.TYPE getType();
}
