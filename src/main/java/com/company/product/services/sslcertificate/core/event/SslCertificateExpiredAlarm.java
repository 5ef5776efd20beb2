/*
 * Defines a persistent, unique, dismissible platform event for an installed certificate past its
 * end date. It allows INFO, WARNING or ERROR severity and is identified by the id and uuid in its
 * annotation.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * The installed certificate has expired: the text gives the date it stopped being valid. Unique;
 * dismissed by name when a new certificate is installed or the date leaves the warning window.
 */
@EventObject(uuid = "257684F2373F351497201720561A9D80", id = "ssl.certificate.expired", isTransient = false, unique = true, dismissible = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslCertificateExpiredAlarm extends AbstractEvent {

    public SslCertificateExpiredAlarm(DateTime notAfter) {
        // Title and text are message keys formed from the event id with a notification prefix; the
        // notAfter date is the text's one parameter.
        setL7Title("notification.ssl.certificate.expired.title");
        setL7Description("notification.ssl.certificate.expired.text", notAfter);
    }
}
