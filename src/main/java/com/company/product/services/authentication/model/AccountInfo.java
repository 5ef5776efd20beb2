/*
 * The contract for the account that work runs as. BasicAccountInfo implements it, and RunAsClosure
 * reads its tenant when switching.
 */
package com.company.product.services.authentication.model;

import java.io.Serializable;

/**
 * The account a piece of work runs as: the tenant it belongs to and, when a user started it, that
 * user.
 */
public interface AccountInfo extends Serializable {

    /**
     * The uuid of the account's tenant; the master tenant is "0".
     */
    String getTenantIdentifier();

    /**
     * The id of the account's user; the system user is 0 and no user is null.
     */
    Long getUserId();

    /**
     * Whether a real user, not the system, stands behind the account.
     */
    boolean hasUser();

    /**
     * Tells whether the account's tenant is the given id; BasicAccountInfo answers false whenever
     * its own tenant is null.
     */
    boolean belongsToTenant(String tid);
}
