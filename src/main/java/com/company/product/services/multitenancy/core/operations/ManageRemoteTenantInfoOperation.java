/*
 * Creates, keeps or restores the stUuid held in a remote tenant's RemoteTenantInfo. save loads the
 * tenant by id, creates the info when the tenant has none, refuses a non-empty caller UUID that
 * differs from a stored one, then persists and returns the UUID in effect. revert undoes a save by
 * dropping the info or writing back the earlier UUID. Both methods wrap any Throwable in
 * MultitenancyServiceException.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Manages the additional information of a remote tenant that is used to identify the requester accessing it remotely.
 */
@Component
public class ManageRemoteTenantInfoOperation extends AbstractTenantOperation {

    public String save(String stUuid, Long remoteTenantId) throws MultitenancyServiceException {
        try {
            Tenant targetRemoteTenant = gr.get(Tenant.class, remoteTenantId);
            boolean isNewRemoteConnection = targetRemoteTenant.getRemoteTenantInfo() == null;
            boolean initSession = StringUtils.isEmpty(stUuid);
            RemoteTenantInfo remoteTenantInfo = isNewRemoteConnection ? new RemoteTenantInfo() : targetRemoteTenant.getRemoteTenantInfo();

            // Example: stored "A" and caller "B" is rejected; caller "A" keeps "A"; an empty
            // caller value skips this check and gets a new UUID below.
            if (StringUtils.isNotEmpty(remoteTenantInfo.getStUuid()) && !initSession && !remoteTenantInfo.getStUuid().equals(stUuid)) {
                throw new MultitenancyServiceException(Lang.get("services.msp.remote.tenant.uuid.used.by.other",
                        targetRemoteTenant.getName()));
            }

            if (isNewRemoteConnection || initSession) {
                // A new connection always gets a random UUID, even when the caller passed a
                // non-empty one, so that value is discarded.
                remoteTenantInfo.setStUuid(UUID.randomUUID().toString());
            }

            targetRemoteTenant.setRemoteTenantInfo(remoteTenantInfo);

            gr.save(targetRemoteTenant);

            return remoteTenantInfo.getStUuid();
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void revert(Long remoteTenantId, RemoteTenantInfo remoteTenantInfo) throws MultitenancyServiceException {
        try {
            Tenant targetRemoteTenant = gr.get(Tenant.class, remoteTenantId);
            // A null argument means the tenant had no info before, so the whole info is removed.
            // Otherwise only the UUID is copied back, which requires the tenant to still hold an
            // info object.
            if (remoteTenantInfo == null) {
                targetRemoteTenant.setRemoteTenantInfo(null);
            } else {
                targetRemoteTenant.getRemoteTenantInfo().setStUuid(remoteTenantInfo.getStUuid());
            }
            gr.save(targetRemoteTenant);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
}
