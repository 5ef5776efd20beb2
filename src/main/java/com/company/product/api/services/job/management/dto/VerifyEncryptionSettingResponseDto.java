/*
 * Reports encryption checks. enabledKmsSetting alone is boxed and can be null, the other flags
 * read false unless set, and awsAccountUuid names the matched account.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether backup encryption is managed, and for a savepoint whether its password is available and
 * its key account is found and usable.
 */
@Data
@Accessors(chain = true)
public class VerifyEncryptionSettingResponseDto {

    private Boolean enabledKmsSetting;
    private boolean validPassword;
    private boolean usedKms;
    private boolean foundAwsAccount;
    private boolean validAwsAccount;
    private String awsAccountUuid;
    private boolean shouldIgnoreEncryptionWarning;
}
