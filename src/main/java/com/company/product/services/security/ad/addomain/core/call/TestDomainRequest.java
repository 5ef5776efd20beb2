/*
 * Request to test a domain: it holds the connection settings and the integrated-groups text to
 * check, with chained setters that return this.
 */
package com.company.product.services.security.ad.addomain.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A domain's connection settings and the groups that must exist in it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TestDomainRequest {

    private AdDomainConnectionInfo connectInfo;
    /**
     * Comma-separated text in the same form as ADDomain.integratedGroups.
     */
    private String integratedGroups;
}
