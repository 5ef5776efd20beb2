/*
 * An immutable pair of identifiers, fixed in the constructor and only read afterwards.
 */
package com.company.product.services.flr.core.call;

/**
 * The session that an open request made and the operation that opens it.
 */
public class OpenResponse {

    private final String sessionUuid;
    private final String operationId;

    public OpenResponse(String sessionUuid, String operationId) {
        this.sessionUuid = sessionUuid;
        this.operationId = operationId;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getOperationId() {
        return operationId;
    }
}
