/*
 * Creates, updates and rolls back Office365 discovery items inside transactions that roll back on
 * any Throwable. Create builds a new item from the request and applies its edit changes at once.
 * Update and rollback reattach the item through gr and take an exclusive lock from
 * lockExclusively, and each releases that lock in a finally block. Update either applies the edits
 * or marks them CHANGE_PENDING, depending on the change status and on areCriticalChanges. Create
 * and update both save the item and then save its StateInfo in a separate call.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Management of Office365 discovery item.
 */
@Component(value = "Office365ManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Used only by rollback, to set the item's state once the changes have been reverted.
     */
    @Autowired
    protected Office365DiscoveryItemService office365DiscoveryItemService;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Office365DiscoveryItem create(CreateOffice365DiscoveryItemRequest request) {

        // Unlike update, the auth type is converted from the request's value through
        // DtoHelperService. Added and updated each read the current time in a separate call.
        Office365DiscoveryItem di = new Office365DiscoveryItem()
                .setName(request.getName())
                .setTenantId(request.getTenantId())
                .setClientId(request.getClientId())
                .setClientSecret(request.getClientSecret())
                .setAuthType(DtoHelperService.convertTo(Office365DiscoveryItem.AUTH_TYPE.class, request.getAuthType()))
                .setClientCertificateVid(request.getClientCertificateVid())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setDiscoveryServices(request.getDiscoveryServices())
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                .setEnabledMfa(request.isEnabledMfa())
                .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                ;

        // A new item has no earlier state to keep, so its edits are applied at once and never left
        // pending.
        di.applyEditChanges();

        // The instance that save returns is used from here on. Its StateInfo is saved in a
        // separate call.
        di = gr.save(di);
        gr.save(di.getStateInfo());
        return di;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Office365DiscoveryItem update(
            UpdateOffice365DiscoveryItemRequest request
    ) throws LockServiceException {

        // Stays null if reattach or lockExclusively throws, and that null is what reaches unlock
        // in the finally block.
        LockResult lock = null;

        try {
            Office365DiscoveryItem di = gr.reattach(request.getDiscoveryItem());

            lock = lockExclusively(di,
                    LockOwner.create(Lang.get("office365.services.discovery.item.lock.update"))
                    , LockingConstants.LOCK_REASON.EDIT);

              // The chain ends by clearing the state alert, so each update drops any earlier
              // alert. Client secret and password are left out of this chain on purpose.
              di
                .setName(request.getName())
                .setTenantId(request.getTenantId())
                .setClientId(request.getClientId())
                .setUsername(request.getUsername())
                .setAuthType(request.getAuthType())
                .setClientCertificateVid(request.getClientCertificateVid())
                .setDiscoveryServices(request.getDiscoveryServices())
                .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                .setEnabledMfa(request.isEnabledMfa())
                .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .getStateInfo().setAlert(null);


            // A null secret or password in the request keeps the stored value, so callers may omit
            // it. Any other value, including "", overwrites it.
            if (request.getClientSecret() != null) {
                di.setClientSecret(request.getClientSecret());
            }

            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }

            // This check runs after the new values are set. While creation is still pending, edits
            // are applied directly. Otherwise critical changes only set CHANGE_PENDING and are not
            // applied yet, and all other changes are applied.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
            } else if (di.areCriticalChanges(request.isPermissionsAutoGranted())) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
            }

            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;

        } finally {
            // Runs on both success and failure, so the edit lock is never kept after the call.
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        LockResult lock = null;

        try {

            di = gr.reattach(di);

            // Returns before any lock is taken when there is nothing to revert.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }

            lock = lockExclusively(di,
                    LockOwner.create(Lang.get("office365.services.discovery.item.lock.rollback"))
                    , LockingConstants.LOCK_REASON.ROLLBACK);

            // Reattached again once the lock is held, so the revert works on the item as it stands
            // under the lock.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // Flushed before setState, so the reverted values are written first.
            gr.saveAndFlush(di);

            office365DiscoveryItemService.setState(di, Stateful.STATE.OK, true);

        } catch (Throwable t) {
            // Any failure, including a runtime exception, is wrapped in the service exception, and
            // the finally block still releases the lock.
            throw new Office365DiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
