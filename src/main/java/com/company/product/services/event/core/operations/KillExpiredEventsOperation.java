/*
 * For each enabled local tenant and the master, this runs as the system user under that tenant and
 * deletes events older than the number of days stored in "system.events.store.days". A failure in
 * one tenant is reported through the alerter, and the loop moves on to the next tenant.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class KillExpiredEventsOperation {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	
	@Autowired
	private EventService eventService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	public void run() {
		Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

		for (String tid : tenants.keySet()) {
			try {
				new RunAsClosure() {
					public <T> T execute() throws Exception {
						killExpired();
						return null;
					}
				}.runAsSystemNoException(tid);
				
			} catch (Throwable t) {
				// Catching Throwable keeps one tenant's failure from stopping cleanup for the
				// remaining tenants.
				alerter.error(t);
			}
		}
	}

	private void killExpired() throws Exception {
		alerter.l7info("services.event.killing.starts");
		
		String daysStr = settingsService.getValue("system.events.store.days");
		// A missing or non-numeric setting makes Integer.valueOf throw NumberFormatException, so
		// this tenant's cleanup is skipped and the error is reported by run.
		int ttlDays = Integer.valueOf(daysStr);
		// The cutoff is now minus ttlDays in the default time zone. For example, with 30 days,
		// events from more than 30 days before this moment are removed.
		DateTime killAllBefore = new DateTime().minusDays(ttlDays);
		
		alerter.l7info("services.event.killing.continues", killAllBefore);
		
		eventService.removeOlderThan(killAllBefore);
	}

}
