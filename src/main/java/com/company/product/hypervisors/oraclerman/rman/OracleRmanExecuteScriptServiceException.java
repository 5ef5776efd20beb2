/*
 * Every constructor hands its arguments straight to the matching GenericServiceException
 * constructor, so message and cause behave exactly as in the parent and nothing is added here.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure to run a SQL*Plus or RMAN command on a database host.
 */
public class OracleRmanExecuteScriptServiceException extends GenericServiceException {

    public OracleRmanExecuteScriptServiceException() {
        super();
    }

    public OracleRmanExecuteScriptServiceException(String message) {
        super(message);
    }

    /**
     * Use this form when wrapping a lower-level failure, so the original error stays reachable as
     * the cause.
     */
    public OracleRmanExecuteScriptServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanExecuteScriptServiceException(Throwable cause) {
        super(cause);
    }
}
