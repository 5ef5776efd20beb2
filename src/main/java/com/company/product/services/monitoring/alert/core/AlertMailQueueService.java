package com.company.product.services.monitoring.alert.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the mails of triggered alert templates, which are queued as message notifications.
 */
@Service
public class AlertMailQueueService implements TenantLifecycleAware {
}
