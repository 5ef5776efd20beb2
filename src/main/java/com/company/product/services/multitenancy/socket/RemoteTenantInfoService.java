/*
 * Detaches the remote-connection details from a tenant when it is freed. Local tenants are
 * ignored. For a remote tenant that still holds a RemoteTenantInfo, the reference is cleared and
 * the tenant is saved through the generic resolver.
 */
package com.company.product.services.multitenancy.socket;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.integration.TenantReferenceToAware;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemoteTenantInfoService implements TenantReferenceToAware {

    @Autowired
    private GenericResolver genericResolver;

    @Override
    public void freeTenantAndRemove(Tenant tenant) {
        if (!tenant.isRemoteTenant()) {
            //not a remote tenant
            return;
        }
        RemoteTenantInfo remoteTenantInfo = tenant.getRemoteTenantInfo();
        // The tenant is saved only when info was present, so a remote tenant that is already
        // detached causes no write.
        if(remoteTenantInfo != null) {
            tenant.setRemoteTenantInfo(null);
            genericResolver.save(tenant);
        }
    }

}
