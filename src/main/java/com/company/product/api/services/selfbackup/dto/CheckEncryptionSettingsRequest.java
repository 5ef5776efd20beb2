package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Checks the encryption settings of the self backups before they are applied.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class CheckEncryptionSettingsRequest extends EncryptionPasswordRequest {
}
