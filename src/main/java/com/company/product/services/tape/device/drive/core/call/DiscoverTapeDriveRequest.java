/*
 * Bundles the drive to refresh with its job and two switches; Lombok generates chained getters and
 * setters, and every field stays null or false until set.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes a standalone drive: reads the cartridge in it. A detached drive is skipped when
 * ignoreDetached is set; skipLocking is for a caller that holds the drive's lock already.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverTapeDriveRequest extends AsyncSupportedRequest {

    /**
     * The one drive this request targets, unlike the all-drives request.
     */
    private TapeDrive tapeDrive;
    private Job job;
    private boolean ignoreDetached;
    private boolean skipLocking;
}
