/*
 * Defines a persistent, unique, dismissible platform event for an installed certificate near its
 * end date. It allows INFO, WARNING or ERROR severity and is identified by the id and uuid in its
 * annotation.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * The installed certificate expires soon: the text gives the date it stops being valid. Unique;
 * dismissed by name when a new certificate is installed or the date leaves the warning window.
 */
@EventObject(uuid = "93BAB38C498574B63AB8693CD13E7D21", id = "ssl.certificate.expires", isTransient = false, unique = true, dismissible = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslCertificateExpiresAlarm extends AbstractEvent {

    public SslCertificateExpiresAlarm(DateTime notAfter) {
        // Sets message keys built from the event id with a notification prefix; notAfter is passed
        // as the only parameter of the text.
        setL7Title("notification.ssl.certificate.expires.title");
        setL7Description("notification.ssl.certificate.expires.text", notAfter);
    }
}
