package com.company.product.api.plugin.features.tape.drive.call;

import lombok.ToString;

/**
 * The drive was detached.
 */
@ToString
public class DetachDriveResponse {
}
