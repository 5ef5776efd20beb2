/*
 * An unchangeable pair of a list of LdapGroup values and a hasMore flag, with a Lombok-generated
 * constructor and getters.
 */
package com.company.product.services.authentication.core.ldap.call;

import com.company.product.services.authentication.core.ldap.dto.LdapGroup;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class GetAllGroupsWithSidResponse {
    private final List<LdapGroup> groupList;
    private final boolean hasMore;
}
