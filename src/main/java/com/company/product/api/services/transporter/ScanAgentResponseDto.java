/*
 * Wraps a single ping result, so a scan reports through the same fields as a transporter ping.
 */
package com.company.product.api.services.transporter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The result of scanning a VM for its agent.
 */
@Data
@Accessors(chain = true)
public class ScanAgentResponseDto {

    private PingTransporterResponseDto pingTransporterResponseDto;
}
