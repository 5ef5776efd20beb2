/*
 * Request to start verification of one backup object. It has a no-argument constructor and a
 * chaining setter, so a caller can build it and set the backup object in one expression.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class StartBackupObjectVerificationRequest extends AsyncSupportedRequest {
    @Setter
    private BackupObject bo;
}
