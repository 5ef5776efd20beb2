/*
 * Static check, in a class that cannot be instantiated, that tells license counting which
 * Microsoft Graph users to skip.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.microsoft.graph.models.User;

/**
 * Rules on Microsoft 365 users.
 */
public final class ExchangeUtils {

    private ExchangeUtils() {
    }

    /**
     * A user whose sign-in is blocked takes no license: its mailbox or OneDrive is kept as data of
     * a former user.
     */
    public static boolean shouldIgnoreLicenceCounting(User user) {
        // A null user, or one whose accountEnabled is null or true, is still counted; only an
        // explicit false skips it.
        return user != null && Boolean.FALSE.equals(user.accountEnabled);
    }
}
