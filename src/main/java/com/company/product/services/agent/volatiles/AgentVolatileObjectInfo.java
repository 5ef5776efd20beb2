/*
 * Holds a host's connection details as a volatile object: the address, username, password, key and
 * fingerprint bytes, a Windows flag and a transporterHostProxyInfoVid; the setters return this, so
 * calls can be chained.
 */
package com.company.product.services.agent.volatiles;

import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class AgentVolatileObjectInfo extends AbstractVolatileObjectInfo {

    @Getter
    @Setter
    private String host;
    @Getter
    @Setter
    private String username;
    @Getter
    @Setter
    private String password;
    @Getter
    @Setter
    private byte[] key;
    @Getter
    @Setter
    private byte[] fingerprint;
    /**
     * For this boolean, Lombok names the accessors isWindows() and setWindows(), dropping the is
     * prefix from the setter.
     */
    @Getter
    @Setter
    private boolean isWindows;
    @Getter
    @Setter
    private String transporterHostProxyInfoVid;
}
