/*
 * Holds the immutable settings for one directory bind: server URL, domain, user name, password and
 * referral mode, each with a getter and all set through one constructor.
 */
package com.company.product.services.authentication.core.ldap.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where and as whom to bind to a directory.
 */
@RequiredArgsConstructor
@Getter
public class LdapConnectionInfo {

    /**
     * Whether referrals to other directory servers are followed.
     */
    public enum FOLLOW_REFERRALS_MODE {
        FOLLOW,
        IGNORE
    }

    private final String ldapServerUrl;
    private final String domainName;
    private final String username;
    private final String password;
    private final FOLLOW_REFERRALS_MODE followReferralsMode;

    @Override
    public String toString() {
        // The password and the referral mode are left out of this text.
        return "LdapConnectionInfo[" + ldapServerUrl + ", " + domainName + ", " + username + "]";
    }
}
