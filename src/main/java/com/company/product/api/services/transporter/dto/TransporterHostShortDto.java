/*
 * Slim list row with only id, vid, name and host. Lombok gives chained setters and value equality
 * over these four fields.
 */
package com.company.product.api.services.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A transporter in a list.
 */
@Data
@Accessors(chain = true)
public class TransporterHostShortDto {

    private Long id;

    private String vid;

    private String name;

    private String host;
}
