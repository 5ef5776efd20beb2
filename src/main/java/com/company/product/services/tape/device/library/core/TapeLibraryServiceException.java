package com.company.product.services.tape.device.library.core;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryServiceException extends GenericServiceException {

    public TapeLibraryServiceException() {
        super();
    }

    public TapeLibraryServiceException(String message) {
        super(message);
    }

    public TapeLibraryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryServiceException(Throwable cause) {
        super(cause);
    }
}
