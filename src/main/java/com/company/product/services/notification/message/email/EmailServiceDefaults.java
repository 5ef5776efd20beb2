/*
 * Sets the mail MIME charset system property to UTF-8 for the whole JVM when init runs.
 */
package com.company.product.services.notification.message.email;

import org.springframework.stereotype.Component;

/**
 * The defaults of the e-mail service, set once when it starts: mail headers and parameters are
 * written as UTF-8, like the messages themselves.
 */
@Component
public class EmailServiceDefaults {

    static final String MAIL_MIME_CHARSET = "mail.mime.charset";
    private static final String UTF_8 = "UTF-8";

    public void init() {
        // A value that is already set, for example from the command line, is kept and never
        // overwritten.
        if (System.getProperty(MAIL_MIME_CHARSET) == null) {
            System.setProperty(MAIL_MIME_CHARSET, UTF_8);
        }
    }
}
