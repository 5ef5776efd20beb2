/*
 * Checked exception thrown by the member selector, which wraps any Throwable raised while
 * selecting through the cause constructor, so callers get the original failure as its cause.
 */
package com.company.product.services.job.run.processing.service.federated;

public class FederatedRepositoryMemberSelectorServiceException extends Exception {
    public FederatedRepositoryMemberSelectorServiceException() {
    }

    public FederatedRepositoryMemberSelectorServiceException(String message) {
        super(message);
    }

    public FederatedRepositoryMemberSelectorServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FederatedRepositoryMemberSelectorServiceException(Throwable cause) {
        super(cause);
    }

    public FederatedRepositoryMemberSelectorServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
