/*
 * Request to resume backup object verification, reusing the start request's backup object without
 * adding fields.
 */
package com.company.product.services.backup.core.call;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@SuppressWarnings("squid:S2160")
@EqualsAndHashCode(callSuper = false)
@ToString
@Data
public class ResumeBackupObjectVerificationRequest extends StartBackupObjectVerificationRequest {
}
