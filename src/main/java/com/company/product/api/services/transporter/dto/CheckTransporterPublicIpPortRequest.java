/*
 * Request bean pairing one tenant with the list of public address entries to check. Lombok makes
 * the accessors, and the chained setters return this.
 */
package com.company.product.api.services.transporter.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Checks the public addresses of transporters for a tenant.
 */
@Data
@Accessors(chain = true)
public class CheckTransporterPublicIpPortRequest {

    private String tenantVid;

    private List<TransporterPublicIpDto> transporterPublicIpDtos;
}
