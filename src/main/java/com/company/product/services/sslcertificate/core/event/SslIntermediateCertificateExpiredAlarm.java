/*
 * Defines a persistent, unique, dismissible platform event for an intermediate certificate past
 * its end date. It allows INFO, WARNING or ERROR severity, and the annotation's id and uuid
 * identify it.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * The installed intermediate certificate has expired: the text gives the date it stopped being valid. Unique;
 * dismissed by name when a new certificate is installed or the date leaves the warning window.
 */
@EventObject(uuid = "8D8885692E40696A92F8BD7755EE78B5", id = "ssl.intermediate.certificate.expired", isTransient = false, unique = true, dismissible = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslIntermediateCertificateExpiredAlarm extends AbstractEvent {

    public SslIntermediateCertificateExpiredAlarm(DateTime notAfter) {
        // Title and text are message keys that repeat the event id after a notification prefix;
        // the notAfter date fills the text's single parameter.
        setL7Title("notification.ssl.intermediate.certificate.expired.title");
        setL7Description("notification.ssl.intermediate.certificate.expired.text", notAfter);
    }
}
