/*
 * Checked exception raised by SharePointOnlineService. For an error status its message begins
 * "HTTP <status>", which SharePointUtils reads; transport and parse failures carry the URL as the
 * message and the original error as the cause.
 */
package com.company.product.libs.office365.services.sharepointOnline.exception;

/**
 * Failure of a SharePoint Online REST request; the message carries the HTTP status and the error the service gave.
 */
public class SharePointOnlineServiceException extends Exception {

    public SharePointOnlineServiceException() {
        super();
    }

    public SharePointOnlineServiceException(String message) {
        super(message);
    }

    public SharePointOnlineServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SharePointOnlineServiceException(Throwable cause) {
        super(cause);
    }
}
