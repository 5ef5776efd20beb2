/*
 * Reports whether HPE Nimble discovery is set up by counting discovered items through the DAO, and
 * always reports zero backups and zero replicas. isConfigured relies on getDiscoveryItemCount, and
 * both run in read-only transactions. The bean is exposed through a class-based scoped proxy.
 */
package com.company.product.hypervisors.nimble.discovery.core.integration;

import com.company.product.hypervisors.nimble.discovery.core.dao.HpeNimbleDiscoveryDao;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HpeNimbleConfigurationInfoIntegration implements ConfigurationInfoIntegration {
    @Autowired
    private HpeNimbleDiscoveryDao discoveryDao;

    @Transactional(readOnly = true)
    @Override
    public boolean isConfigured() {
        // True once at least one discovered item exists; an empty table gives false.
        return getDiscoveryItemCount() > 0L;
    }

    @Override
    public long getBackupCount() {
        return 0L;
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    @Override
    public long getDiscoveryItemCount() {
        return discoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        return 0L;
    }
}
