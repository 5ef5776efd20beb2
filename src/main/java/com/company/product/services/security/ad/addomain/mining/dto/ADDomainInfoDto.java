/*
 * Bean with chained setters that carries an AD domain's connection settings, integrated groups,
 * refresh interval, LDAPS and preferred-controller flags, and a locked flag.
 */
package com.company.product.services.security.ad.addomain.mining.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ADDomainInfoDto {

    private String domainName;
    private String preferredDc;
    private String username;
    private String password;
    private String integratedGroups;
    private int refreshInMinutes;
    private boolean useLdaps;
    /**
     * Starts as true, while the other booleans start as false.
     */
    private boolean changeExistingPreferredDc = true;
    private boolean locked;
}
