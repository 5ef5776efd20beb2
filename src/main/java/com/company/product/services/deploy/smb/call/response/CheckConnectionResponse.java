/*
 * When connected is true, host is the address that answered and reason is null. When it is false,
 * host is the last address tried and reason is the cause mapped from that address's failure.
 */
package com.company.product.services.deploy.smb.call.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a Windows host could be reached over SMB, at which address, or why not.
 */
@Getter
@AllArgsConstructor
public class CheckConnectionResponse {

    public enum REASON {
        INVALID_CREDENTIAL,
        CONNECTION_TIMEOUT,
        SMB2REQUIRED,
        SHARES_DISABLED,
        ACCESS_DENIED,
        INVALID_OS_CONFIGURATION
    }

    private boolean connected;
    private String host;
    private REASON reason;
}
