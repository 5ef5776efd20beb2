/*
 * Checked exception for discovery failures that carries an ExceptionType, so handlers can branch
 * on the kind of failure instead of parsing the message. It can also carry a discovery item, set
 * after construction through a chained setter.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
public class HpeNimbleDiscoveryException extends Exception {
    private final ExceptionType exceptionType;
    /**
     * Left null unless a caller sets it; DuplicateEntryEventProvider reads it as the item the
     * failing one duplicates.
     */
    @Setter
    @Accessors(chain = true)
    private HpeNimbleDiscoveryItem discoveryItem;

    public HpeNimbleDiscoveryException(ExceptionType exceptionType) {
        // With no message given, the enum constant's name becomes the exception message.
        super(exceptionType.name());
        this.exceptionType = exceptionType;
    }

    public HpeNimbleDiscoveryException(ExceptionType exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public HpeNimbleDiscoveryException(ExceptionType exceptionTypeParam, Throwable throwable, String message) {
        super(message, throwable);
        this.exceptionType = exceptionTypeParam;
    }

    public enum ExceptionType {
        VERSION_NOT_SUPPORTED,
        DUPLICATE_DISCOVERY_ITEM,
        DISCOVERY_NOT_FOUND,
        CANNOT_DELETE_DISCOVERY_ITEM,
        CANNOT_UPDATE_DISCOVERY_ITEM,
        CANNOT_GET_DATA_STORAGE,
        LOCKING_SERVICE_EXCEPTION,
        CANNOT_UPDATE_PROCESS_STATUS
    }
}
