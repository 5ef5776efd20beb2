/*
 * Sends triggered-alert mail for every enabled local tenant plus the master tenant, by calling
 * sendMail on each alert history integration while running as the system user in that tenant. It
 * does nothing when email is not configured, when another run is already in progress, or when the
 * master tenant is disabled.
 */
package com.company.product.services.monitoring.alert.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendAlertTemplateTriggeredMailOperation {

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	private EmailService emailService;

	private final Lock singleUseLock = new ReentrantLock();

	public void run() {
		if(!emailService.isConfigured()) {
			return;
		}
		// tryLock makes an overlapping call skip instead of wait; it sits before the try, so the
		// finally block only unlocks a lock this call actually holds.
		if(!singleUseLock.tryLock()) {
			return;
		}
		try {
			if (!MultitenancyInfoService.isMasterTenantEnabled()) {
				return;
			}

			Map<String, TenantInfo> tenantsInfoMap = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

			for (String tid : tenantsInfoMap.keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						// Integrations are looked up inside the closure, once for each tenant,
						// while running as that tenant.
						IntegrationHolder<AlertHistoryServiceIntegration> integrations =
								integrationLocatorService.getIntegrations(AlertHistoryServiceIntegration.class);
						for(AlertHistoryServiceIntegration integration : integrations.getIntegrations()) {
							integration.sendMail();
						}
						return null;
					}
				}.runAsSystemNoException(tid);
			}
		} finally {
			singleUseLock.unlock();
		}
	}
}
