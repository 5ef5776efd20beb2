/*
 * Immutable: the ids and flag are set once in the constructor and only getters exist. The array is
 * kept as passed, not copied.
 */
package com.company.product.services.security.user.core.call;

import lombok.Getter;

/**
 * Turns two-factor authentication on or off for the given users.
 */
@Getter
public class EnableTwoFaRequest {

    private final Long[] ids;
    private final boolean enable;

    public EnableTwoFaRequest(Long[] ids, boolean enable) {
        this.ids = ids;
        this.enable = enable;
    }
}
