/*
 * An early failure outranks a found user: isSuccess is true only when prematureLoginResponse is
 * null and targetUser is set. Lombok's chained accessors let each setter return the same object.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A directory sign-in: the local user it gives, or the failure that ends the sign-in early.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AdLoginResponse {
    private User targetUser;
    private LoginResponse prematureLoginResponse;

    public boolean isSuccess() {
        return prematureLoginResponse == null && targetUser != null;
    }
}
