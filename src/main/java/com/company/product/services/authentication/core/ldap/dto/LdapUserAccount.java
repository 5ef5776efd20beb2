/*
 * Holds an immutable directory user with getters, a generated toString and a constructor over all
 * seven fields in their declared order.
 */
package com.company.product.services.authentication.core.ldap.dto;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A directory user as a search gives it. The short form carries the login name and the SID only.
 */
@AllArgsConstructor
@Getter
@ToString
public class LdapUserAccount {
    private final String loginName;
    private final String displayName;
    private final String email;
    private final List<String> memberOf;
    private final boolean enabled;
    private final String sid;
    private final String primaryGroupSid;

    public LdapUserAccount(String loginName, String sid) {
        // The short form uses the login name as the display name and leaves the mail address
        // empty. It also sets an empty group list, enabled true and no primary group SID.
        this(loginName, loginName, null, Collections.emptyList(), true, sid, null);
    }
}
