/*
 * The reset type decides the delivery: isResetViaEmail is true only for EMAIL_THEN_FILE, so a null
 * resetType behaves like FILE_ONLY and sends no mail. searchString holds the login or mail address
 * that is looked up, and the setters chain.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The start of a password reset for the user with the given login or mail address.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InitiateUserCredentialsResetRequest {

    public enum RESET_TYPE {
        /**
         * The reset text is written to a file on the server.
         */
        FILE_ONLY,
        /**
         * The reset text is mailed, or written to the file when mail is not possible.
         */
        EMAIL_THEN_FILE
    }

    private String callerIdentifier;
    private RESET_TYPE resetType;
    private String searchString;

    public boolean isResetViaEmail() {
        return resetType == RESET_TYPE.EMAIL_THEN_FILE;
    }
}
