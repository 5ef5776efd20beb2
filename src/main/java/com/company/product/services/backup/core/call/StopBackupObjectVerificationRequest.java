/*
 * Carries the one backup object whose verification should be stopped; Lombok makes a constructor
 * that requires it.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;

@Data
public class StopBackupObjectVerificationRequest extends AsyncSupportedRequest {
	private final BackupObject bo;
	
}
