/*
 * Has the same shape as the attach request: a single progress listener, null until set through a
 * chained setter.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Detaches the drive from the product.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class DetachDriveRequest {

    private ProgressListener progressListener;
}
