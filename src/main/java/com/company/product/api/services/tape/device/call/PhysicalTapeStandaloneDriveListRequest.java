/*
 * Carries only the transporter id; as a Long it is null when not set.
 */
package com.company.product.api.services.tape.device.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lists the standalone tape drives that a transporter sees.
 */
@Data
@Accessors(chain = true)
public class PhysicalTapeStandaloneDriveListRequest {

    private Long transporterId;
}
