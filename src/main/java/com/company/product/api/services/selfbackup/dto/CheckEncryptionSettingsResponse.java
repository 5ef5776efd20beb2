/*
 * Both warnings are primitive booleans, so a response where neither was set reports no warning.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Warnings about the encryption settings: no encryption, or a change that existing self backups don't follow.
 */
@Data
@Accessors(chain = true)
public class CheckEncryptionSettingsResponse {

    private boolean securityWarning;

    private boolean encryptionChangedWarning;
}
