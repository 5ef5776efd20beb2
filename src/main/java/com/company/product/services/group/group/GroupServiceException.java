/*
 * Exception of the job group service; GroupService wraps every throwable it meets in one, and the
 * four constructors only pass message and cause to the base exception.
 */
package com.company.product.services.group.group;

import com.company.product.services.core.service.GenericServiceException;

public class GroupServiceException extends GenericServiceException {

    public GroupServiceException() {
        super();
    }

    public GroupServiceException(String message) {
        super(message);
    }

    public GroupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GroupServiceException(Throwable cause) {
        super(cause);
    }
}
