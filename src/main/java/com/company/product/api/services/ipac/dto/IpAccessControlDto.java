/*
 * Data holder for one access entry. Lombok makes chained setters and an equals that compares all
 * four fields.
 */
package com.company.product.api.services.ipac.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An address or subnet that may reach the server.
 */
@Data
@Accessors(chain = true)
public class IpAccessControlDto {

    private Long id;
    private String ipAddress;
    private String subnetMask;
    private String description;
}
