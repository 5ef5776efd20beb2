/*
 * Mutable result filled by chained setters: success and newCapacity describe a completed resize,
 * and the two reason fields carry text when it was not done.
 */
package com.company.product.services.backup.volume.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of a resize. A resize that wasn't done carries the reason; volumeDown says the volume
 * couldn't be mounted again.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ResizeRepositoryResponse {
    private boolean success;
    private long newCapacity;
    private String reason;
    private String initialReason;
    private boolean volumeDown;
}
