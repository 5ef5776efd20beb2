/*
 * Pairs one directory search result with the default domain name, so code that receives the result
 * also keeps the domain to apply to a login name that has none.
 */
package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.directory.SearchResult;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One user search result with the domain that a login name without one belongs to.
 */
@RequiredArgsConstructor
@Getter
public class CompositeLdapUserDataDomain {
    private final SearchResult searchResult;
    private final String defaultDomainName;
}
