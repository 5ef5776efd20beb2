/*
 * Output of UserManagement.updateTwoFaInfo. Lombok's equals compares its permissions array by
 * content.
 */
package com.company.product.api.services.userrole.twofa.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The permissions of the logged user after two-factor authentication was configured.
 */
@Data
@Accessors(chain = true)
public class UpdateTwoFaInfoResponse {

    private String[] permissions;
}
