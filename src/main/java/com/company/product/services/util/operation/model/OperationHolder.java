/*
 * One tenant's registered operations, keyed by uuid in insertion order. The LinkedHashMap has no
 * locking of its own, so whoever shares it must guard it.
 */
package com.company.product.services.util.operation.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The operations of one tenant, by uuid.
 */
public class OperationHolder {

    private final Map<String, OperationMetadata> uuidToOperation = new LinkedHashMap<>();

    public Map<String, OperationMetadata> getUuidToOperation() {
        return uuidToOperation;
    }
}
