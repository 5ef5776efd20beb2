/*
 * Classifies a thrown error as a KMS access-denied failure: true only for a KmsException whose
 * error code equals AccessDeniedException, ignoring case, with HTTP status 400.
 */
package com.company.product.hypervisors.aws.encryption.core.util;

import software.amazon.awssdk.services.kms.model.KmsException;

public final class EncryptionUtils {
	private EncryptionUtils() {
	}
	
	public static boolean isInsufficientPermissionException(Throwable t) {
		return t instanceof KmsException &&
			((KmsException) t).awsErrorDetails().errorCode().equalsIgnoreCase("AccessDeniedException") &&
			((KmsException) t).statusCode() == 400;
	}
}
