/*
 * Carries the SMTP settings passed to sendTestEmail and setEmailSettings and returned inside
 * GetEmailSettingsResponse. The port is an Integer, so it may be null when unset, and the setters
 * chain.
 */
package com.company.product.api.services.notification.message.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The SMTP settings for the mails the product sends. "$FAKE_PASSWORD$" as the password keeps the stored one.
 */
@Data
@Accessors(chain = true)
public class EmailSettingsDto {

    private String host;

    private Integer port;

    private String username;

    private String password;

    private String from;

    private String to;

    private ApiConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
}
