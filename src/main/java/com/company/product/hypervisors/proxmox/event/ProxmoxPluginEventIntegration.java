/*
 * Gives notification error164 a Proxmox-specific localized learn-more text; every other
 * notification ID uses the superclass link.
 */
package com.company.product.hypervisors.proxmox.event;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class ProxmoxPluginEventIntegration extends AbstractPluginEventIntegration {
	@Override
	protected String getLearnMoreLink(NotificationService.ID id) {
		switch (id) {
			case error164:
				// The text is resolved through Lang at call time, so it follows the current
				// locale.
				return Lang.get("notification.error164.text.proxmox.learn.more", new Object[0]);
		}
		return super.getLearnMoreLink(id);
	}
}
