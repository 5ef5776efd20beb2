/*
 * periodMinutes is a primitive int, so it reads 0 when no value is sent.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for the VMs processed in the last minutes.
 */
@Data
@Accessors(chain = true)
public class GetProcessedVmsRequest {

    private int periodMinutes;
}
