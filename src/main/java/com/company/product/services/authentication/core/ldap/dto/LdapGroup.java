/*
 * Holds an immutable directory group with getters and a generated toString over its name, SID and
 * parent group name.
 */
package com.company.product.services.authentication.core.ldap.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A directory group: its common name, its SID and the common name of the first group it is a
 * member of.
 */
@RequiredArgsConstructor
@Getter
@ToString
public class LdapGroup {
    private final String name;
    private final String sid;
    private final String parentGroup;
}
