/*
 * Mutable request holding the fields of a new credential; Lombok generates getters and setters,
 * and chain accessors make each setter return the request so calls can be chained.
 */
package com.company.product.services.credential.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateCredentialRequest {
    private CommonConstants.CREDENTIAL_TYPE type;
    private String username;
    private String password;
    private String privateKey;
    private String privateKeyFileName;
    private String keyPassword;
    private String description;
    private String tenantUuid;
}
