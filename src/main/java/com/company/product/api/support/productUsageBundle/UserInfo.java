/*
 * Counts of logged-in AD users, locally created users and custom-created roles, each 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UserInfo {

    private int noOfLoggedInAdUser;

    private int noOfLocalCreatedUser;

    private int noOfCustomCreatedRole;
}
