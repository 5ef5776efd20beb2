/*
 * Request bean with chained Lombok accessors that carries one set of SMTP parameters. toString
 * leaves out the password so it does not appear in the string form.
 */
package com.company.product.services.notification.message.email.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Sends a test e-mail with the given SMTP settings, which need not be stored yet.
 */
@Getter
@Setter
@ToString(exclude = "password")
@Accessors(chain = true)
public class SendTestEmailRequest {

    private String host;
    private String username;
    private String password;
    private String from;
    private String to;
    /**
     * Boxed, so the port may be null when the caller did not give one.
     */
    private Integer port;
    private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
}
