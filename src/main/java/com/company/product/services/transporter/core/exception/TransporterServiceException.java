/*
 * Transporter service failure with no state of its own; each constructor forwards its message,
 * cause or both unchanged to GenericServiceException.
 */
package com.company.product.services.transporter.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterServiceException extends GenericServiceException {

    public TransporterServiceException()  {
        super();
    }
    public TransporterServiceException(String message)  {
        super(message);
    }
    public TransporterServiceException(String message, Throwable cause)  {
        super(message, cause);
    }
    public TransporterServiceException(Throwable cause)  {
        super(cause);
    }

}
