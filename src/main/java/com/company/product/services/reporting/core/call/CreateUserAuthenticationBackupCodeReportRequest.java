package com.company.product.services.reporting.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Every field is final and set once through the constructor, in declaration order.
 */
@Getter
@AllArgsConstructor
public class CreateUserAuthenticationBackupCodeReportRequest {
    private final Long userId;
    private final String secretKey;
    private final String qrCode;
    private final String backupCodes;

    // The secret key, QR code and backup codes are left out so they never end up in logs
    @Override
    public String toString() {
        return "CreateUserAuthenticationBackupCodeReportRequest(userId=" + userId + ")";
    }
}
