/*
 * Extends the password request with the repositories to back up; because callSuper is set, equals,
 * hashCode and toString include the inherited fields.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Starts a self backup to the given repositories.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class StartBackupRequest extends EncryptionPasswordRequest {

    private Long[] repositoryIds;
}
