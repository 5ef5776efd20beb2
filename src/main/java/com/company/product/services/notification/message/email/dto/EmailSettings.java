/*
 * Holds SMTP settings that are fixed at construction and have getters but no setters. toString
 * leaves out the password. isValid and hasAuth are checks derived from the stored values and are
 * not stored themselves.
 */
package com.company.product.services.notification.message.email.dto;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The SMTP settings that e-mail is sent with. Settings without a host, port, sender or recipient
 * are not valid, so nothing is sent with them.
 */
@Getter
@NoArgsConstructor
@ToString(exclude = "password")
public class EmailSettings {

    private String host;
    private String user;
    private String password;
    private String from;
    private String to;
    private Integer port;
    private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
    private CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode;
    private String localHostName;
    private CommonConstants.SMTP_TLS_VERSION tlsVersion;

    public EmailSettings(String host, String user, String password, String from, String to, Integer port,
                         CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption,
                         CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode, String localHostName,
                         CommonConstants.SMTP_TLS_VERSION tlsVersion) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.from = from;
        this.to = to;
        this.port = port;
        this.connectionEncryption = connectionEncryption;
        this.localHostMode = localHostMode;
        this.localHostName = localHostName;
        this.tlsVersion = tlsVersion;
    }

    public boolean isValid() {
        // Text that is only whitespace counts as empty. Host "smtp" with port 0 is invalid, and so
        // is a null port. User, password and encryption are not checked.
        return notEmpty(host) && port != null && port > 0 && notEmpty(from) && notEmpty(to);
    }

    /**
     * True when the server is logged in to with a user name.
     */
    public boolean hasAuth() {
        // Only the user name is checked; a user with an empty password still counts as using a
        // login.
        return notEmpty(user);
    }

    private static boolean notEmpty(String value) {
        // Null, empty and whitespace-only values all count as empty.
        return value != null && !value.trim().isEmpty();
    }
}
