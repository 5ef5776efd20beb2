/*
 * An immutable record tying an operation to the item it works on. Items are given by vid, type and
 * id, so operations can be found by item or stopped by type.
 */
package com.company.product.services.util.operation.model;

import com.company.product.services.core.model.HasTypeId;

/**
 * A registered operation and the item it runs for (all null for an operation without item).
 */
public class OperationMetadata {

    private final Operation operation;
    /**
     * The key that getUnique and registerUnique work by.
     */
    private final String vid;
    /**
     * What stopAll with target types matches against.
     */
    private final HasTypeId targetType;
    private final Long targetId;

    public OperationMetadata(Operation operation, String vid, HasTypeId targetType, Long targetId) {
        this.operation = operation;
        this.vid = vid;
        this.targetType = targetType;
        this.targetId = targetId;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getVid() {
        return vid;
    }

    public HasTypeId getTargetType() {
        return targetType;
    }

    public Long getTargetId() {
        return targetId;
    }
}
