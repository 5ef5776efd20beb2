package com.company.product.services.rts.msad.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An Active Directory user restored by a recovery, and the password it was given.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class MsAdUserInfo {

    /**
     * The user's display name.
     */
    private String name;

    /**
     * The name the user signs in with.
     */
    private String login;

    /**
     * The password the recovered user was given.
     */
    private String password;
}
