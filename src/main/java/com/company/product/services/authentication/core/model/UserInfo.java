/*
 * Holds the signed-in user's data as mutable fields, with setters that return the object so calls
 * can be chained.
 */
package com.company.product.services.authentication.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The signed-in user of a session as the pages see it: id, name, the permissions of the session's
 * token and its second-factor state. The anonymous user has the id -1.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserInfo {
    private Long id;
    private String name;
    /**
     * Starts as an empty array rather than null, so readers can loop over the permissions without
     * a null check.
     */
    private String[] permissions = new String[0];
    private boolean twoFaEnabled;
    private String qrCode;
    private boolean canSkipTwoFaConfiguration;
}
