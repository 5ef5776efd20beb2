package com.company.product.services.util.livechat.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the live chat, which keeps no state of its own for a tenant.
 */
@Service
public class LiveChatEventHandlingService implements TenantLifecycleAware {
}
