/*
 * Defines a persistent, unique, dismissible platform event for an intermediate certificate near
 * its end date. It allows INFO, WARNING or ERROR severity, and the annotation's id and uuid
 * identify it.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * The installed intermediate certificate expires soon: the text gives the date it stops being valid. Unique;
 * dismissed by name when a new certificate is installed or the date leaves the warning window.
 */
@EventObject(uuid = "27AA9007CFBA23422FE6E2C9FFE41695", id = "ssl.intermediate.certificate.expires", isTransient = false, unique = true, dismissible = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslIntermediateCertificateExpiresAlarm extends AbstractEvent {

    public SslIntermediateCertificateExpiresAlarm(DateTime notAfter) {
        // Title and text are message keys that repeat the event id after a notification prefix;
        // the notAfter date fills the text's single parameter.
        setL7Title("notification.ssl.intermediate.certificate.expires.title");
        setL7Description("notification.ssl.intermediate.certificate.expires.text", notAfter);
    }
}
