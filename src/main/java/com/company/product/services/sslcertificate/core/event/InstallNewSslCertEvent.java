/*
 * An informational platform event announcing a new SSL certificate to install, carrying a single
 * tid value. The constructor sets the localisation keys for its title and description. The
 * annotation marks it transient, dismissible and non-unique, with INFO as its only severity.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "EE7B8FD6F0DD407183397C3EED93A843", id = "install.new.ssl", isTransient = true, dismissible = true, unique = false, supportedSeverities = {
	PlatformEventConstants.SEVERITY.INFO})

public class InstallNewSslCertEvent extends AbstractEvent {

	private final String tid;

	public InstallNewSslCertEvent(String tid) {
		super();
		this.tid = tid;
		setL7Title("notification.ict.install.new.cert.title");
		setL7Description("notification.ict.install.new.cert.text");
	}


	public String getTid() {
		return tid;
	}
}
