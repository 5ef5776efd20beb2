/*
 * Request for saving an AD domain: a connection-info object plus integrated groups, refresh
 * interval in minutes, flags for LDAPS and changing existing preferred controllers, and the
 * current domain name.
 */
package com.company.product.services.security.ad.addomain.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveDomainRequest {

    private AdDomainConnectionInfo connectInfo;
    private String integratedGroups;
    private int refreshInMinutes;
    private boolean changeExistingPreferredDc;
    private boolean useLdaps;
    private String currentDomainName;

    @Override
    public String toString() {
        // The label reads SaveADDomainRequest, unlike the class name. connectInfo is rendered
        // through its own toString, and a null connectInfo prints as null.
        return "SaveADDomainRequest{\n" +
               "connectInfo=" + connectInfo +
               ",\n integratedGroups='" + integratedGroups + '\'' +
               ",\n refreshInMinutes=" + refreshInMinutes +
               ",\n changeExistingPreferredDc=" + changeExistingPreferredDc +
               ",\n useLdaps=" + useLdaps +
               ",\n currentDomainName=" + currentDomainName +
               '}';
    }
}
