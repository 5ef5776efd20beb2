/*
 * The smallest tenant view, as getTenantsShort lists it; the id is boxed, so it may be null.
 */
package com.company.product.api.services.multitenancy.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tenant by its id, uuid and name.
 */
@Data
@Accessors(chain = true)
public class TenantShortDto {

    private Long id;

    private String uuid;

    private String name;
}
