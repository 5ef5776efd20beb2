/*
 * Answer of a reference check that doesn't change once built; both lists are set once through the
 * all-args constructor.
 */
package com.company.product.services.multitenancy.fencing.call;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The items that a tenant still uses, and where.
 */
@Getter
@ToString
@AllArgsConstructor
public class CheckTenantContainsReferencesResponse {
    private final List<String> referencedVids;
    /**
     * Where the tenant uses the items, for the user.
     */
    private final List<String> locations;

    /**
     * Result with no references. Both lists are immutable empty lists, so trying to add to them
     * throws.
     */
    public static CheckTenantContainsReferencesResponse empty() {
        return new CheckTenantContainsReferencesResponse(Collections.emptyList(), Collections.emptyList());
    }
}
