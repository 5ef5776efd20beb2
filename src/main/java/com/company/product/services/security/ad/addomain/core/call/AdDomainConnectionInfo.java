/*
 * Immutable holder for what is needed to reach one AD domain: its id and name, a preferred domain
 * controller, credentials and an LDAPS flag. All fields are set once in the constructor, and
 * Lombok generates only getters.
 */
package com.company.product.services.security.ad.addomain.core.call;

import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;

@Getter
public class AdDomainConnectionInfo {

    private final Long domainId;
    private final String domainName;
    private final String preferredDc;
    private final String username;
    private final String password;
    private final boolean useLdaps;

    public AdDomainConnectionInfo(final Long domainId, final String domainName, final String preferredDc, final String username,
        final String password, final boolean useLdaps) {
        this.domainId = domainId;
        this.domainName = domainName;
        this.preferredDc = preferredDc;
        this.username = username;
        this.password = password;
        this.useLdaps = useLdaps;
    }

    @Override
    public String toString() {
        return "AdDomainConnectionInfo{\n" +
               "domainName='" + domainName + '\'' +
               ",\n preferredDc='" + preferredDc + '\'' +
               ",\n username='" + username + '\'' +
               ",\n password='" + RenderingUtils.obfuscate(this.password) + '\'' +
               ",\n useLdaps='" + useLdaps + '\'' +
               '}';
    }
}
