/*
 * Bundles how volatile objects are processed: a processing type and a stop-on-first-failure flag,
 * both fixed at construction, plus a retry count, interval and interval factor. The retry values
 * start at 0 and are changed through setters that return this, so they can be chained after the
 * constructor.
 */
package com.company.product.services.util.volatiles.dto;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.ToString;

/**
 * The generated toString covers these five fields, which are all the instance fields.
 */
@ToString(of = { "processingType", "stopOnFirstFailure", "retryCount", "retryInterval", "retryIntervalFactor" })
public class VolatileObjectProcessingConfiguration {

    // Shared default with DEFAULT processing type, stopping on the first failure and zero retries;
    // its retry setters change this one shared instance for every holder of the reference.
    public static final VolatileObjectProcessingConfiguration EMPTY = new VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE.DEFAULT, true);

    @Getter
    private final CommonConstants.VO_PROCESSING_TYPE processingType;

    @Getter
    private final boolean stopOnFirstFailure;

    @Getter
    private int retryCount;

    @Getter
    private int retryInterval;

    @Getter
    private int retryIntervalFactor;

    public VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE processingType, boolean stopOnFirstFailure) {
        this.processingType = processingType;
        this.stopOnFirstFailure = stopOnFirstFailure;
    }

    public VolatileObjectProcessingConfiguration setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public VolatileObjectProcessingConfiguration setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }

    public VolatileObjectProcessingConfiguration setRetryIntervalFactor(int retryIntervalFactor) {
        this.retryIntervalFactor = retryIntervalFactor;
        return this;
    }
}
