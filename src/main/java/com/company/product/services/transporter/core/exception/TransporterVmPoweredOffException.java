/*
 * Service exception for a powered-off transporter VM, with the same constructors and pass-through
 * behavior as the no-IP exception.
 */
package com.company.product.services.transporter.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;

public class TransporterVmPoweredOffException extends GenericServiceException {
    /**
     * With no arguments, the message is the localized alert text, looked up when the exception is
     * created.
     */
    public TransporterVmPoweredOffException()  {
        this(Lang.get("services.transporter.update.alert.text4"));
    }

    public TransporterVmPoweredOffException(String message)  {
        super(message);
    }
    public TransporterVmPoweredOffException(String message, Throwable cause)  {
        super(message, cause);
    }
    public TransporterVmPoweredOffException(Throwable cause)  {
        super(cause);
    }

}
