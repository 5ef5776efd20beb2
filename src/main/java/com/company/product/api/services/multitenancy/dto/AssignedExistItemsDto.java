/*
 * Holds a vid and name pair; the all-args constructor takes them in that order, vid first.
 */
package com.company.product.api.services.multitenancy.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item assigned to a tenant that already exists in the tenant itself.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssignedExistItemsDto {

    private String vid;

    private String name;
}
