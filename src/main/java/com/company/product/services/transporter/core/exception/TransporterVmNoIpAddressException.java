/*
 * Service exception for a transporter VM that has no IP address; the constructors that take
 * arguments pass them straight to GenericServiceException.
 */
package com.company.product.services.transporter.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;

public class TransporterVmNoIpAddressException extends GenericServiceException {
    /**
     * The default message is the localized alert text, looked up when the exception is created.
     */
    public TransporterVmNoIpAddressException()  {
        this(Lang.get("services.transporter.update.alert.text5"));
    }

    public TransporterVmNoIpAddressException(String message)  {
        super(message);
    }
    public TransporterVmNoIpAddressException(String message, Throwable cause)  {
        super(message, cause);
    }
    public TransporterVmNoIpAddressException(Throwable cause)  {
        super(cause);
    }

}
