package com.company.product.libs.office365.services.graph.exception;

/**
 * The identity platform refused to issue a token for the user name and password with the
 * application's credentials; the message carries its error description (with the AADSTS code).
 */
public class OAuth2ClientCredentialInvalidException extends ExchangeGraphServiceException {

    public OAuth2ClientCredentialInvalidException(String message) {
        super(message);
    }
}
