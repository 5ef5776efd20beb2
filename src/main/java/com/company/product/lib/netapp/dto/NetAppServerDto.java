/*
 * Immutable connection settings for NetAppApiAccessor. toString leaves out the password, so logged
 * settings do not show it.
 */
package com.company.product.lib.netapp.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Where and how the ONTAP cluster management interface is reached; a null port means the
 * protocol's default.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "password")
public class NetAppServerDto {

    /**
     * The accessor reads a null protocolType as HTTPS.
     */
    public enum PROTOCOL_TYPE {
        HTTP,
        HTTPS
    }

    private final String host;

    private final String username;

    private final String password;

    private final PROTOCOL_TYPE protocolType;

    private final Integer port;
}
