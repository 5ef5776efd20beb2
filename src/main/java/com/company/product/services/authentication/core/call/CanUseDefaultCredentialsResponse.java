/*
 * Possibility rests on the user alone. isPossible is true whenever user is set, whatever
 * defaultLogin holds, so a response may name a login and still report no sign-in. Setters chain.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The single usable account, when there is only one: its login, and the user itself when it has
 * no password yet, which is when a sign-in without credentials is possible.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CanUseDefaultCredentialsResponse {
    private String defaultLogin;
    private User user;

    public boolean isPossible() {
        return user != null;
    }
}
