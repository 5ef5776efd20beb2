/*
 * Routes a discovery either onto a queued task or straight into doDiscover, which runs one pass
 * under an exclusive tenant lock. It marks the tenant UPDATING, forwards progress to tenantService
 * and calls tenantDiscoveryService.discover; an OK result sets the state OK and refreshes the
 * shared tenant info, while any other result or a thrown error goes to fail. The finally block
 * then resets the status and frees the tenant lock, the request's repository lock and the tenant
 * draft, in that order.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantCreateUpdateFailedAlarm;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applies a tenant's settings after it was created or edited: creates or updates its database and
 * assigns the inventory, transporters, repositories and users to it. On success the desired
 * values take effect; on failure they are rolled back (a new tenant is removed) and an alarm says
 * why.
 */
@Component
public class DiscoverTenantOperation extends AbstractTenantOperation {

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantDiscoveryService tenantDiscoveryService;

    @Autowired
    private MultitenancyFencingService multitenancyFencingService;

    /**
     * Only a synchronous run, or a failure to enqueue, can throw from here; in the async case,
     * errors from doDiscover go to request.failure and the caller never sees them.
     */
    public void discover(DiscoverTenantRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.mt.task.discover.name", factory -> {
                    try {
                        doDiscover(request);
                        // Runs whenever doDiscover returns, including a non-OK result that fail
                        // has already handled, because that path does not throw.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doDiscover(request);
            }
        } catch (MultitenancyServiceException e) {
            // Rethrown unchanged so its silent flag and message survive; anything else is wrapped.
            throw e;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    private void doDiscover(DiscoverTenantRequest request) throws MultitenancyServiceException {
        Tenant tenant = request.getTenant();
        // Read before any state change, so fail chooses between removal and rollback from the
        // tenant's state at the start of the run.
        boolean isNew = tenant.getStateInfo().getChangeStatus().createIsPending();
        LockResult lock = null;
        try {
            alerter.l7info(Options.prefixedBy(tenant), "services.mt.discovery.start");
            // If locking throws, lock stays null, and the catch still runs fail before the finally
            // block.
            lock = lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.discover")),
                    LockingConstants.LOCK_REASON.DISCOVER);
            tenantService.setStatus(tenant, StateInfo.STATUS.UPDATING);

            // tenant is reassigned below, so the lambda needs an effectively final copy; it keeps
            // pointing at the Tenant from before setState.
            final Tenant progressTenant = tenant;
            ProgressListener pl = ProgressListener.create(progress -> {
                try {
                    tenantService.setProgress(progressTenant, progress);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
            DiscoverResponse response = tenantDiscoveryService.discover(request, tenant, isNew, pl);

            if (response.getResult() == DiscoverResponse.TENANT_DISCOVER_RESULT.OK) {
                // setState returns the tenant that the rest of the run, including the finally
                // block, works with.
                tenant = tenantService.setState(tenant, Stateful.STATE.OK);
                MultitenancyInfoService.updateTenantInfo(new TenantInfo(tenant));
                alerter.l7info(Options.prefixedBy(tenant), "services.mt.discovery.succeeded", response.getResult());
            } else {
                // Without a reason from the service, the message key ends with the result's enum
                // name in lower case.
                String reason = response.getReason() != null ? response.getReason()
                        : Lang.get("services.mt.discovery.result." + response.getResult().name().toLowerCase());
                fail(tenant, isNew, reason);
            }
        } catch (Throwable t) {
            // The failure is reported and undone first, then wrapped, so the caller still sees it.
            fail(tenant, isNew, Utils.getDescription(t));
            throw new MultitenancyServiceException(t);
        } finally {
            // Guarded on its own, so a failing status reset cannot skip releasing the locks and
            // the draft.
            try {
                tenantService.setStatus(tenant, StateInfo.STATUS.NONE);
            } catch (Throwable t) {
                alerter.error(t);
            }
            lockService.unlock(lock);
            // The repository lock comes with the request but is freed here whatever the outcome.
            if (request.getLockRepository() != null) {
                lockService.unlock(request.getLockRepository());
            }
            if (request.getTenantDraftId() != null) {
                try {
                    multitenancyFencingService.removeTenantDraft(request.getTenantDraftId());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Drops the changes that could not be applied: a new tenant is removed, an edited one gets its
     * previous values back and keeps the failure as its alert.
     */
    private void fail(Tenant tenant, boolean isNew, String reason) {
        // Logged before the undo, so the reason is recorded even if the undo throws.
        alerter.l7error(Options.prefixedBy(tenant), "services.mt.discovery.failed", reason);
        try {
            if (isNew) {
                // A tenant still pending creation is removed through the discovery service instead
                // of rolled back.
                tenantDiscoveryService.remove(tenant, false);
            } else {
                tenantService.rollback(tenant);
                tenantService.attachAlert(tenant, new Alert(null, Lang.get("services.mt.discovery.failed.title"), reason));
            }
        } catch (Throwable t) {
            // Errors while undoing are only logged, so the alarm below is raised in every case.
            alerter.error(t);
        }
        // The alarm uses the tenant's desired name, and isNew picks the create or update wording.
        alerter.alarmError(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant, tenant.getNameDesired(), reason, isNew));
    }
}
