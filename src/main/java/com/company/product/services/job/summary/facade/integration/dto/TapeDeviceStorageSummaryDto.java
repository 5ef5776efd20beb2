/*
 * Adds a location to the tape target summary and fixes its type to TAPE_DEVICE. The inherited
 * setters are overridden only to return this subclass, so a chain such as setVid(v).setLocation(l)
 * still compiles.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The summary of a tape device (a library or a drive) as a job's target, with where it stands.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeDeviceStorageSummaryDto extends TapeTargetStorageSummaryDto {
    private String location;

    @Override
    public TapeTargetStorageType.TYPE getType() {
        return TapeTargetStorageType.TYPE.TAPE_DEVICE;
    }

    @Override
    public TapeDeviceStorageSummaryDto setVid(String vid) {
        super.setVid(vid);
        return this;
    }

    @Override
    public TapeDeviceStorageSummaryDto setTapeCartridgeCount(int tapeCartridgeCount) {
        super.setTapeCartridgeCount(tapeCartridgeCount);
        return this;
    }
}
