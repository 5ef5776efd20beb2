/*
 * GenericException tagged with a file-level recovery failure reason, with a helper that reaches
 * the deepest cause.
 */
package com.company.product.api.plugin.features.flr;

import com.company.product.api.plugin.misc.GenericException;

/**
 * Failure of a file-level recovery call, with its reason.
 */
public class FlrException extends GenericException {

    private static final long serialVersionUID = 1L;

    public enum FlrFailureReason {
        INTERNAL_ERROR,
        TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT
    }

    /**
     * Final and set by both constructors; it holds null if the caller passed null.
     */
    private final FlrFailureReason reason;

    public FlrException(String message, FlrFailureReason reason) {
        super(message);
        this.reason = reason;
    }

    public FlrException(Throwable cause, FlrFailureReason reason) {
        super(cause);
        this.reason = reason;
    }

    public FlrFailureReason getReason() {
        return reason;
    }

    /**
     * The innermost cause of this exception, or the exception itself when it has no cause.
     */
    public Throwable getRootCause() {
        Throwable root = this;
        // Follows causes until one is null or names itself. Example: an FlrException wrapping an
        // IOException that wraps an EOFException returns the EOFException.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
