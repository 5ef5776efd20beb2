/*
 * Fixes the tape target type to TAPE_MEDIAPOOL and adds no fields. It overrides the inherited
 * setters so that they return this subclass and chained calls keep the media pool type.
 */
package com.company.product.services.job.summary.facade.integration.dto;

/**
 * The summary of a tape media pool as a job's target.
 */
public class TapeMediaPoolStorageSummaryDto extends TapeTargetStorageSummaryDto {

    @Override
    public TapeTargetStorageType.TYPE getType() {
        return TapeTargetStorageType.TYPE.TAPE_MEDIAPOOL;
    }

    @Override
    public TapeMediaPoolStorageSummaryDto setVid(String vid) {
        super.setVid(vid);
        return this;
    }

    @Override
    public TapeMediaPoolStorageSummaryDto setTapeCartridgeCount(int tapeCartridgeCount) {
        super.setTapeCartridgeCount(tapeCartridgeCount);
        return this;
    }
}
