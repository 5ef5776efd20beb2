/*
 * Holds counts of repositories per condition as ints that start at zero, with chaining setters;
 * nothing here checks that they add up.
 */
package com.company.product.services.backup.repository.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RepositoryStatusDto {
    private int inaccessibleCount;

    private int lowerCapacityCount;

    private int detachedCount;

    private int maintenanceCount;

    private int goodCount;

}
