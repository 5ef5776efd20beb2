/*
 * The base class of ApplySelfBackupSettingsRequest and CheckEncryptionSettingsRequest, which both
 * inherit these three fields with their Lombok accessors.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The password that encrypts the self backups: a stored one by its id, or a new one. Neither means
 * no encryption.
 */
@Data
@Accessors(chain = true)
public class EncryptionPasswordRequest {

    private Long passwordId;

    private String protectionPassword;

    private String passwordDescription;
}
