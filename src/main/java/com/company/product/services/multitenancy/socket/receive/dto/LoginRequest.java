/*
 * Login payload a remote tenant sends over the socket, read from JSON by LoginHandler; the client
 * type tells a single-tenant director from a proxy.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LoginRequest {
    private String uuid;
    private String stUuid;
    private CLIENT_TYPE clientType;
    private String username;
    private String password;
    private String productVersion;

    public enum CLIENT_TYPE {
        SINGLE_TENANT_DIRECTOR,
        PROXY
    }
}
