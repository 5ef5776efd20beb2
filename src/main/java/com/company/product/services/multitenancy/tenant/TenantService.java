/*
 * Spring service that updates tenant records and their StateInfo, and queries tenants by state,
 * type or id. Each mutating method reattaches the given tenant through the resolver, edits the
 * reattached copy's StateInfo, saves it, and most of them log an info message through the alerter.
 * Each mutating method runs in its own new transaction that rolls back on any Throwable. Resolver
 * failures are wrapped in TenantServiceException. getTenantUuids and isTenantEnabled instead open
 * a plain JDBC connection from a DatabaseConfiguration and let SQLException through unwrapped.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.updater.database.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantService {

    /**
     * The qualifier selects the Alerter bean named "AlerterMt" when more than one Alerter is
     * available.
     */
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * REQUIRES_NEW commits the progress value on its own, so it stays stored even if a surrounding
     * caller transaction later rolls back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setProgress(Tenant tenant, Integer progress) throws TenantServiceException {
        try {
            // Later edits and the save act on the instance returned by reattach, so the
            // reassignment must come first.
            tenant = gr.reattach(tenant);

            tenant.getStateInfo().setProgress(progress);
            // Only the StateInfo is saved here, not the tenant entity.
            gr.save(tenant.getStateInfo());
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setEnabled(Tenant tenant, boolean isEnabled, 
            @N MultitenancyConstants.STATE_CHANGE_REASON changeReason) throws TenantServiceException {
        try {
            tenant = gr.reattach(tenant);
            
            tenant.getStateInfo().setEnabled(isEnabled);
            // A null reason keeps whatever reason was stored before, although the log message
            // below still receives null.
            if (changeReason != null) {
                tenant.getStateInfo().setStateChangeReason(changeReason);
            }
            
            gr.save(tenant.getStateInfo());
            // The message key follows the flag; for example isEnabled = false logs
            // "services.mt.disabled".
            alerter.l7info(Options.prefixedBy(tenant),
                    isEnabled ? "services.mt.enabled" : "services.mt.disabled", changeReason);
            
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(Tenant tenant, StateInfo.STATUS status) throws TenantServiceException {
        try {
            tenant = gr.reattach(tenant);

            // If the status is already the requested one, nothing is saved or logged, so repeated
            // calls with the same status have no effect.
            if (tenant.getStateInfo().getStatus() != status) {
                tenant.getStateInfo().setStatus(status);
                // saveAndFlush writes the change to the database at once rather than at commit.
                gr.saveAndFlush(tenant.getStateInfo());
                alerter.l7info(Options.prefixedBy(tenant), "services.mt.status.change", status);
            }
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Tenant setState(Tenant tenant, Stateful.STATE state) throws TenantServiceException {
        try {
            tenant = gr.reattach(tenant);

            // Any state change resets status to NONE and progress to 0 before the state-specific
            // handling below.
            tenant.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);

            // Only an ok state clears the alert, applies pending edit changes, resets the change
            // status and clears alarms. A failing state keeps the alert and the pending edits.
            if (state.isOk()) {
                tenant.getStateInfo().setAlert(null);
                tenant.applyEditChanges();
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(tenant);
            }

            // The tenant itself is saved here rather than just its StateInfo, after
            // applyEditChanges may have run on it.
            gr.saveAndFlush(tenant);
            alerter.l7info(Options.prefixedBy(tenant),
                    state.isOk() ? "services.mt.state.change1" : "services.mt.state.change2", state);

        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
        // Returns the reattached instance, not the argument, so callers can continue with the
        // managed copy.
        return tenant;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void attachAlert(Tenant tenant, Alert alert) throws TenantServiceException {
        try {
            tenant = gr.reattach(tenant);
            StateInfo stateInfo = tenant.getStateInfo();

            // With no alert yet, the passed object is stored as is. Otherwise the existing alert
            // is kept and only its title, description and error code are copied over from the new
            // one.
            if (stateInfo.getAlert() == null) {
                stateInfo.setAlert(alert);
            } else {
                stateInfo.getAlert().setTitle(alert.getTitle()).setDescription(alert.getDescription())
                        .setErrorCode(alert.getErrorCode());

            }
            gr.saveAndFlush(stateInfo);

        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void rollback(Tenant tenant) throws TenantServiceException {
        try {
            tenant = gr.reattach(tenant);

            // Discards the tenant's pending edit changes before the change status is reconsidered.
            tenant.rollbackEditChanges();

            // The change status is reset to NONE unless it reports a pending create, so a tenant
            // still awaiting creation keeps that status.
            if (!tenant.getStateInfo().getChangeStatus().createIsPending()) {
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            gr.saveAndFlush(tenant);
            alerter.l7info(Options.prefixedBy(tenant),"services.mt.rollback");

        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeLabelFromTenants(Label label) throws TenantServiceException {
        try {
            // Every tenant is loaded and each label list is scanned, so the work grows with
            // tenants times labels.
            Collection<Tenant> tenants = gr.getAll(Tenant.class);

            for (Tenant tenant : tenants) {
                boolean wasRemoved = false;

                for (Iterator<Label> iterator = tenant.getLabels().iterator(); iterator.hasNext();) {
                    Label tl = iterator.next();
                    // Labels are matched by id with equals, so a different instance of the same
                    // label still matches, and every matching entry is removed.
                    if (tl.getId().equals(label.getId())) {
                        // Remove the current element from the iterator and the
                        // list.
                        iterator.remove();
                        wasRemoved = true;
                    }
                }

                // Only tenants whose label list actually changed are saved.
                if (wasRemoved) {
                    gr.save(tenant);
                }
            }
            
            // Logged once per call, even when no tenant carried the label.
            alerter.l7info("services.mt.label.removed.from.tenants", label.getName());

        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getInIntermediateStatuses() throws TenantServiceException {
        try {
            // The stateInfo alias lets the query filter on "stateInfo.status". It returns local
            // tenants whose status is one of the intermediate states.
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates(), "type", Tenant.TYPE.LOCAL_TENANT);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getInCreatePendingChangeStatuses() throws TenantServiceException {
        try {
            // Returns local tenants whose change status is CREATE_PENDING.
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING, "type",
                    Tenant.TYPE.LOCAL_TENANT);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getEnabledTenant() throws TenantServiceException {
        try {
            // Only the enabled flag is filtered, so both local and remote tenants are returned.
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.enabled", true);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getEnabledTenant(boolean remoteTenant) throws TenantServiceException {
        try {
            // The boolean selects the type, for example true restricts the result to
            // REMOTE_TENANT.
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.enabled", true, "type",
                    remoteTenant ? Tenant.TYPE.REMOTE_TENANT : Tenant.TYPE.LOCAL_TENANT);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }
    
    /**
     * Uses default propagation, so it joins a caller's transaction, and noRollbackFor keeps a
     * thrown exception from marking that transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor=Throwable.class)
    public List<Tenant> getAllTenant(boolean remoteTenant) throws TenantServiceException {
        try {
            // A null restriction means no stateInfo join, since only the tenant's own type column
            // is filtered.
            return gr.getMultipleByAttribute(Tenant.class, null, "type",
                    remoteTenant ? Tenant.TYPE.REMOTE_TENANT : Tenant.TYPE.LOCAL_TENANT);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }
    
    
    
    /**
     * Runs outside the resolver and any Spring transaction, using its own connection that
     * try-with-resources closes.
     */
    public List<String> getTenantUuids(DatabaseConfiguration dc, boolean includeRemote) throws SQLException {
        List<String> uuids = new ArrayList<>();
        
        try (
            Connection conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
            Statement stmt = conn.createStatement();)
        {
            String sql = "SELECT uuid FROM Tenants";
            if(!includeRemote) {
                // The type column is compared with the enum ordinal, so reordering the TYPE
                // constants would change which rows match.
                sql += " WHERE type =" + Tenant.TYPE.LOCAL_TENANT.ordinal();
            }
                
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // Uuids are collected in result order; an empty table gives an empty list.
                uuids.add(rs.getString(1));
            }
        }
        
        return uuids;
    }
    
    
    
    /**
     * Looks up the tenant's enabled flag by joining Tenants to TenantStateInfo on stateinfoid,
     * over a separate JDBC connection.
     */
    public boolean isTenantEnabled(DatabaseConfiguration dc, String tenantId) throws SQLException {
        
        String sql = "SELECT s.isenabled "
                        + "FROM Tenants AS t "
                        + "INNER JOIN TenantStateInfo AS s ON t.stateinfoid = s.id "
                        + "WHERE t.uuid = ?";

        try (
            Connection conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
            PreparedStatement stmt = conn.prepareStatement(sql);
                )
        {
            // The uuid is bound as a parameter rather than concatenated into the SQL text.
            stmt.setString(1, tenantId);

            ResultSet rs = stmt.executeQuery();
            // The loop returns on the first row, so any further rows are ignored.
            while (rs.next()) {
                return rs.getBoolean(1);
            }
        }
        
        // An unknown uuid also yields false, so callers cannot tell a missing tenant from a
        // disabled one.
        return false;
    }
    

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getAllTenant() throws TenantServiceException {
        try {
            // Returns every tenant of both types in a new read-only transaction.
            return gr.getAll(Tenant.class);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Tenant> getTenantsByState(List<Long> idList, boolean enabled)
            throws TenantServiceException {
        try{
            // idList is passed for the id attribute the same way a collection of statuses is
            // passed in getInIntermediateStatuses, combined with the enabled filter.
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"), "stateInfo.enabled",
                    enabled,"id",idList);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }
    
    /**
     * Retrieves a single tenant with given tenant uuid.
     * @param tid
     * @throws TenantServiceException
     */
    public Tenant getTenantByUuid(String tid) throws TenantServiceException {
        try {
            // Without its own transactional annotation, this runs in whatever transaction the
            // caller already has.
            return gr.getSingleByAttribute(Tenant.class, null, "uuid", tid);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

}
