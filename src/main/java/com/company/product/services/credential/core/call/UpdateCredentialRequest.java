/*
 * Carries every field of a create request plus the id of the credential whose values are replaced.
 */
package com.company.product.services.credential.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The new values of an existing credential, the one of the id.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateCredentialRequest extends CreateCredentialRequest {
    private Long id;
}
