/*
 * Input of UserManagement.exportBackupCodePdf, which returns a File. The backup codes travel as
 * one String, not a list.
 */
package com.company.product.api.services.userrole.twofa.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The two-factor backup codes of a user, to be printed in a PDF.
 */
@Data
@Accessors(chain = true)
public class BackupCodePdfExportRequest {

    private Long userId;

    private String secretKey;

    private String qrCode;

    private String backupCodes;
}
