/*
 * Holds an array of user ids; its setter returns the same request so calls can chain.
 */
package com.company.product.services.security.user.core.call;

public class ActiveDcAppPasswordUsersRequest {
    private Long[] ids;

    public Long[] getIds() {
        return ids;
    }

    public ActiveDcAppPasswordUsersRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }
}
