/*
 * Groups the tape target kinds in an enum inside a class that cannot be instantiated; isTapeDevice
 * and isTapeMediaPool are plain identity checks on the constant.
 */
package com.company.product.services.job.summary.facade.integration.dto;

/**
 * The kinds of tape storage a job can write to. The names match
 * CommonConstants.TARGET_TAPE_STORAGE.
 */
public final class TapeTargetStorageType {

    public enum TYPE {
        TAPE_DEVICE,
        TAPE_MEDIAPOOL;

        public boolean isTapeDevice() {
            return this == TAPE_DEVICE;
        }

        public boolean isTapeMediaPool() {
            return this == TAPE_MEDIAPOOL;
        }
    }

    private TapeTargetStorageType() {
    }
}
