/*
 * Collects the repository vids that failed, one list for each direction. Both lists start empty,
 * and the chained setters let callers replace them.
 */
package com.company.product.services.multitenancy.discovery.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The repositories that could not be assigned to, or unassigned from, a tenant.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AssignRepositoriesResponse {
    /**
     * Vids of the repositories that could not be assigned.
     */
    private List<String> failedNewItems = new ArrayList<>();
    /**
     * Vids of the repositories that could not be unassigned.
     */
    private List<String> failedUnassignedItems = new ArrayList<>();

    /**
     * True as soon as either list holds an entry. A list set to null counts as empty rather than
     * causing a failure.
     */
    public boolean hasError() {
        return (failedNewItems != null && !failedNewItems.isEmpty())
                || (failedUnassignedItems != null && !failedUnassignedItems.isEmpty());
    }
}
