/*
 * Lombok data class with chained setters; keyCode is null until set.
 */
package com.company.product.api.services.authentication.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The second-factor code of a login.
 */
@Data
@Accessors(chain = true)
public class LoginTwoFaRequest {

    private String keyCode;
}
