/*
 * Input to BackblazeInventoryManagement.connect: a key id, an application key and a name.
 */
package com.company.product.api.hypervisors.backblaze.inventory.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ConnectBackblazeRequestDto {

    private String keyId;

    private String applicationKey;

    private String name;
}
