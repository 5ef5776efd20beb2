/*
 * Adds the tenant's id to the inherited create fields; equals and hashCode compare the superclass
 * fields as well as the id.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Updates an existing tenant: a create request that names the tenant to update.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class UpdateTenantRequest extends CreateTenantRequest {
    private Long id;
}
