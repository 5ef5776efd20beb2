/*
 * Runs a subclass's execute on the calling thread with another tenant and, in the system and
 * account forms, another authentication. Every form ends in runInTenant, which saves the thread's
 * tenant and, when an authentication is given, its security context. It then sets the new values,
 * calls execute and restores them in a finally block. The master forms just pass the master tenant
 * id, and the NoException forms route through noException.
 */
package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.core.operations.ManageSecurityTokenOperation;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.concurrent.Callable;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Work that runs in another tenant, or as another account, on the calling thread. The tenant and
 * the security context of the thread are put back when the work ends, however it ends.
 * <ul>
 * <li>runAs / runAsMaster: only the tenant changes, the authentication stays the caller's.</li>
 * <li>runAsSystem / runAsMasterSystem: the tenant changes and the work runs as the system user of
 * that tenant.</li>
 * </ul>
 * The NoException forms rethrow unchecked failures as they are and wrap checked ones in a
 * RuntimeException.
 */
public abstract class RunAsClosure implements ExecuteAndReturnClosure {

    @Override
    public abstract <T> T execute() throws Exception;

    public <T> T runAs(String tid) throws Exception {
        // A null authentication tells runInTenant to leave the security context alone, so only the
        // tenant changes.
        return runInTenant(tid, null, this);
    }

    public <T> T runAsNoException(String tid) {
        return noException(() -> runAs(tid));
    }

    public <T> T runAsMaster() throws Exception {
        return runAs(MultitenancyConstants.MASTER_TENANT_UUID);
    }

    public <T> T runAsMasterNoException() {
        return noException(this::runAsMaster);
    }

    public <T> T runAsSystem(String tid) throws Exception {
        // The system token is looked up for the target tenant before the tenant is switched.
        return runInTenant(tid, ManageSecurityTokenOperation.getSystemAuthenticationToken(tid), this);
    }

    public <T> T runAsSystemNoException() {
        // The tenant is read before any switch, so the work stays in the caller's tenant but runs
        // as its system user.
        return runAsSystemNoException(MultitenancyInfoService.getTenantIdentifier());
    }

    public <T> T runAsSystemNoException(String tid) {
        return noException(() -> runAsSystem(tid));
    }

    public <T> T runAsMasterSystem() throws Exception {
        return runAsSystem(MultitenancyConstants.MASTER_TENANT_UUID);
    }

    public <T> T runAsMasterSystemNoException() {
        return noException(this::runAsMasterSystem);
    }

    /**
     * Runs as the given account: its tenant, and a token for its user (the system token for the
     * system user). When the caller already is that account its own authentication is kept.
     */
    public <T> T runAs(AccountInfo account) throws Exception {
        Authentication current = SecurityContextHolder.getContext().getAuthentication();
        // The caller's authentication is passed in so that getAccountAuthenticationToken can hand
        // it back when it already is that account.
        Authentication target = ManageSecurityTokenOperation.getAccountAuthenticationToken(account, current);
        return runInTenant(account.getTenantIdentifier(), target, this);
    }

    public <T> T runAsNoException(AccountInfo account) {
        return noException(() -> runAs(account));
    }

    /**
     * Sets the tenant, and the authentication when one is given, runs the closure and puts both
     * back. A new security context is used for another authentication, so the caller's context
     * (which may belong to an HTTP session) is never changed.
     */
    static <T> T runInTenant(String tid, Authentication authentication, ExecuteAndReturnClosure closure) throws Exception {
        // The EvenIfEmpty getter lets a thread without a tenant be saved and later restored to
        // that empty state by the matching setter.
        String previousTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        // The old context is saved only when an authentication is given; with null the context is
        // neither replaced nor restored.
        SecurityContext previousContext = authentication == null ? null : SecurityContextHolder.getContext();
        try {
            MultitenancyInfoService.setTenantIdentifier(tid);
            // A new context is built instead of calling setAuthentication on the caller's one.
            // When the target is the very object already set, nothing is replaced, but the saved
            // context is still set back, which is harmless.
            if (authentication != null && previousContext.getAuthentication() != authentication) {
                SecurityContext context = SecurityContextHolder.createEmptyContext();
                context.setAuthentication(authentication);
                SecurityContextHolder.setContext(context);
            }
            return closure.execute();
        } finally {
            // Both restores run even when execute throws, so a failure never leaves the switched
            // tenant or authentication on the thread.
            if (previousContext != null) {
                SecurityContextHolder.setContext(previousContext);
            }
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(previousTid);
        }
    }

    private static <T> T noException(Callable<T> closure) {
        try {
            return closure.call();
        } catch (RuntimeException e) {
            // Unchecked failures pass through as they are; only checked ones are wrapped. For
            // example, an IOException becomes a RuntimeException with it as cause.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
