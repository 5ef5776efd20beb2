/*
 * Lombok data class with chained setters pairing a transporter name with a reason.
 */
package com.company.product.api.services.autoupdate.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Why a transporter is not updated.
 */
@Data
@Accessors(chain = true)
public class TransporterReason {

    private String transporterName;
    private String reason;
}
