/*
 * Input of UserManagement.updateTwoFaInfo. id is a boxed Long, and every other field is a String
 * that stays null unless set.
 */
package com.company.product.api.services.userrole.twofa.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The two-factor configuration a user finished: the backup codes, and the secret key and QR code when they changed.
 */
@Data
@Accessors(chain = true)
public class UpdateTwoFaInfoRequest {

    private Long id;

    private String backupCodes;

    private String secretKey;

    private String qrCode;
}
