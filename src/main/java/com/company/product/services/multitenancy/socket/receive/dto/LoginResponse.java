/*
 * Message object that carries the outcome of a login at the MSP as one RESULT value. Lombok
 * supplies the accessors and a no-argument constructor alongside the one that takes the result.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The answer to a login of a standalone installation at the MSP.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class LoginResponse {

    /**
     * The outcome of a login, as sent to the peer; same names as CheckUserAuthenticationResponse.RESULT.
     */
    public enum RESULT {
        OK,
        SUCCESS_AUTHORIZATION,
        SUCCESS_GET_CERTIFICATE,
        CERTIFICATE_NOT_FOUND,
        INVALID_CREDENTIAL,
        CREDENTIAL_NOT_EXIST,
        TENANT_DISABLED,
        TENANT_USED,
        TENANT_DELETED,
        INCOMPATIBLE,
        CONNECTION_TIMEOUT,
        OTHERS
    }

    /**
     * Stays null after the no-argument constructor until it is set.
     */
    private RESULT result;

    public LoginResponse(RESULT result) {
        this.result = result;
    }
}
