/*
 * Credential holder with chained setters: a type from ApiConstants, a user name, a password, a
 * private key with its file name and key password, a description and an added timestamp. Every
 * field is a reference, so any of them may be null.
 */
package com.company.product.api.services.credential.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A stored credential: its kind, the user and secrets, and when it was added. Secrets that leave
 * the server are replaced by a placeholder.
 */
@Data
@Accessors(chain = true)
public class CredentialDto {

    private Long id;
    private ApiConstants.CREDENTIAL_TYPE type;
    private String username;
    private String password;
    private String privateKey;
    private String privateKeyFileName;
    private String keyPassword;
    private String description;
    private DateTime added;
}
