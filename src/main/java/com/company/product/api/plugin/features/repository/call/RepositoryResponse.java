/*
 * The constructor chosen decides success: the no-argument form gives true with a null error, and
 * the error form gives false. Retry stays false unless the chained setter changes it.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Outcome of a repository call: success, or the error and whether the call may be retried.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RepositoryResponse {

    private boolean success;
    /**
     * Neither constructor sets this, so it defaults to false; only a setter call marks a failure
     * as retryable.
     */
    private boolean retry;
    private RepositoryConstants.REPOSITORY_CALL_ERROR error;

    /**
     * A successful response.
     */
    public RepositoryResponse() {
        this.success = true;
    }

    /**
     * A failed response with the given error.
     */
    public RepositoryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        this.success = false;
        this.error = error;
    }
}
