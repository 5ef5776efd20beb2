/*
 * Thrown by event-service operations such as the EventGenerator lookups and alarm updates. Its
 * four constructors pass the message and cause unchanged to GenericServiceException and add no
 * state, so it differs from its parent only by type.
 */
package com.company.product.services.event.core;

import com.company.product.services.core.service.GenericServiceException;

public class EventServiceException extends GenericServiceException {

    public EventServiceException() {
        super();
    }

    public EventServiceException(String message) {
        super(message);
    }

    public EventServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventServiceException(Throwable cause) {
        super(cause);
    }
}
