/*
 * Keeps a tenant's copies of master transporters of one type in line with the masters assigned to
 * it. assignTransporterToLocalTenant copies or updates each named master through copyToLocal. It
 * then removes the tenant's other copies of this type through removeLocalCopy and reports those
 * that cannot be removed. updateTenantTransporterToLocal refreshes a single copy. Masters are read
 * as the master system inside gr.readAndReturn; copies are written as the tenant's system inside
 * gr.write and found by their masterTenantVid. A subclass supplies getType and the three hooks,
 * which run in the tenant's write before the copy is saved.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The copying of master transporters into a tenant that every transporter type shares: the copy
 * carries the master's settings, state and runtime information and the master's vid; each type
 * copies its own deployment information and points the copy's references at the tenant's copies
 * of the inventory items.
 */
public abstract class AbstractTransporterTenantDiscoveryIntegration implements HypervisorTransporterTenantDiscoveryIntegration {

    /**
     * Attribute of TransporterHost that copyToLocal matches the master vid against to find the
     * tenant's existing copy.
     */
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    /**
     * All reads and writes go through it, inside RunAsClosure calls that run as the master system
     * or the tenant's system.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Copies, updates, missing masters and removals are all reported through this alerter with
     * message keys.
     */
    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    protected Alerter alerter;

    /**
     * canRemove decides whether a copy may go, and remove takes it out.
     */
    @Autowired
    protected TransporterService transporterService;

    /**
     * Copies the type's deployment information of the master into a new local copy.
     */
    protected abstract void cloneExtraInfo(TransporterHost master, TransporterHost local);

    /**
     * Copies the type's deployment information of the master into an existing local copy.
     */
    protected abstract void updateExtraInfo(TransporterHost master, TransporterHost local);

    /**
     * Points the local copy's references at the tenant's copies of the inventory items.
     */
    protected abstract void updateEntityRelationship(TransporterHost local, String tenantUuid) throws Exception;

    /**
     * Copies first, removes after. With masters A and B assigned and local copies of A and C, A is
     * updated, B is created, and C is removed unless something still uses it. A copy that cannot
     * be removed does not stop the loop; it sets hasCriticalError and is listed in
     * transporterUnassignedFailed.
     */
    @Override
    public AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        AssignTransportersPerTypeResponse response = new AssignTransportersPerTypeResponse();
        String tenantUuid = request.getTenantUuid();
        // A null list counts as empty, and then every copy of this type in the tenant becomes a
        // removal candidate.
        List<String> masterVids = request.getTransMasterVid() == null ? Collections.emptyList() : request.getTransMasterVid();
        try {
            // Each master is copied in its own gr.write call. A throw here skips the remaining
            // copies and the whole removal pass.
            for (String masterVid : masterVids) {
                copyToLocal(masterVid, tenantUuid);
            }

            for (TransporterHost local : getLocalCopies(tenantUuid)) {
                // A copy whose master is still assigned is kept. getLocalCopies already drops
                // transporters without a master vid, so the tenant's own transporters are never
                // removed here.
                if (masterVids.contains(local.getMasterTenantVid())) {
                    continue;
                }
                if (!removeLocalCopy(local, tenantUuid)) {
                    response.setHasCriticalError(true);
                    // The DTO gives the refused copy's id, vid, master vid, name and host, with
                    // this integration's type.
                    response.getTransporterUnassignedFailed().add(new TransporterHostDto()
                            .setId(local.getId())
                            .setVid(InventoryTypeService.toVid(local))
                            .setMasterTenantVid(local.getMasterTenantVid())
                            .setName(local.getName())
                            .setType(getType())
                            .setHost(local.getHost()));
                }
            }
            return response;
        } catch (Throwable t) {
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    @Override
    public void updateTenantTransporterToLocal(UpdateTenantTransporterRequest request) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            // Same path as the assignment: a copy missing from the tenant is created and an
            // existing one is updated. Nothing is removed.
            copyToLocal(request.getTransporterMasterVid(), request.getTenantUuid());
        } catch (Throwable t) {
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Creates the tenant's copy of the master transporter, or updates it when it exists.
     */
    protected void copyToLocal(String masterVid, String tenantUuid) throws Exception {
        // The master is loaded as the master system inside a read. Its stateInfo and runtimeInfo
        // are initialized there because they are used again after the read, in the tenant's write.
        final TransporterHost master = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <R> R execute() {
                        TransporterHost th = gr.get(TransporterHost.class, InventoryTypeService.getIdFromVid(masterVid));
                        if (th != null) {
                            gr.initialize(th.getStateInfo());
                            gr.initialize(th.getRuntimeInfo());
                        }
                        return (R) th;
                    }
                });
            }
        }.runAsMasterSystem();
        // A missing master is only warned about: no copy is made and no exception is thrown, so
        // the assignment loop goes on.
        if (master == null) {
            alerter.l7warn("services.mt.assigned.transporter.master.missing", masterVid, tenantUuid);
            return;
        }

        // The copy is looked up, built and saved as the tenant's system within one write.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.write(() -> {
                    TransporterHost local = gr.getSingleByAttribute(TransporterHost.class, null, COLUMN_MASTER_TENANT_VID, masterVid);
                    if (local == null) {
                        // A new copy gets the master's type and clones of its state and runtime
                        // information; a null on the master stays null on the copy.
                        local = (TransporterHost) master.cloneInstance(masterVid);
                        local.setType(master.getType());
                        local.setStateInfo(master.getStateInfo() == null ? null : master.getStateInfo().cloneInstance());
                        local.setRuntimeInfo(master.getRuntimeInfo() == null ? null
                                : (RuntimeInfo) master.getRuntimeInfo().cloneInstance(masterVid));
                        cloneExtraInfo(master, local);
                        alerter.l7info(Options.prefixedBy(local), "services.mt.assigned.transporter.created", masterVid, tenantUuid);
                    } else {
                        // An existing copy is updated in place. A null state or runtime info on
                        // the master leaves the copy's own untouched, whereas a new copy would get
                        // null. An info that is missing on the copy is cloned from the master.
                        local.updateItem(master);
                        if (master.getStateInfo() != null) {
                            if (local.getStateInfo() == null) {
                                local.setStateInfo(master.getStateInfo().cloneInstance());
                            } else {
                                StateInfo stateInfo = local.getStateInfo();
                                stateInfo.updateItem(master.getStateInfo());
                            }
                        }
                        if (master.getRuntimeInfo() != null) {
                            if (local.getRuntimeInfo() == null) {
                                local.setRuntimeInfo((RuntimeInfo) master.getRuntimeInfo().cloneInstance(masterVid));
                            } else {
                                local.getRuntimeInfo().updateItem(master.getRuntimeInfo());
                            }
                        }
                        updateExtraInfo(master, local);
                        alerter.l7info(Options.prefixedBy(local), "services.mt.assigned.transporter.updated", masterVid, tenantUuid);
                    }
                    // Runs for new and updated copies alike, before save, so the saved copy points
                    // at the tenant's items. If it throws, save is not reached and the exception
                    // leaves the write.
                    updateEntityRelationship(local, tenantUuid);
                    gr.save(local);
                });
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * The tenant's copies of master transporters of this integration's type.
     */
    private List<TransporterHost> getLocalCopies(String tenantUuid) throws Exception {
        // Reads every TransporterHost as the tenant's system and keeps those that have a master
        // vid and whose type name equals getType().name().
        List<TransporterHost> copies = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<TransporterHost> result = new ArrayList<>();
                for (TransporterHost th : gr.getAll(TransporterHost.class)) {
                    if (th.getMasterTenantVid() != null && getType().name().equals(th.getType().name())) {
                        result.add(th);
                    }
                }
                return (T) result;
            }
        }.runAsSystem(tenantUuid);
        return copies;
    }

    /**
     * Removes the tenant's copy unless something in the tenant still depends on it.
     */
    private boolean removeLocalCopy(TransporterHost local, String tenantUuid) throws Exception {
        // Runs as the tenant's system. A copy that canRemove refuses is warned about and left in
        // place, and false is returned.
        Boolean removed = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                OperationCheckResponse check = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(local));
                if (!check.isCanProceed()) {
                    alerter.l7warn(Options.prefixedBy(local), "services.mt.unassigned.transporter.in.use", local.getName(), tenantUuid);
                    return (T) Boolean.FALSE;
                }
                // With destroy false and async false, the copy is removed within this call, before
                // true is returned.
                RemoveTransporterRequest removeRequest = new RemoveTransporterRequest().setInstance(local).setDestroy(false);
                removeRequest.setAsync(false);
                transporterService.remove(removeRequest);
                alerter.l7info(Options.prefixedBy(local), "services.mt.unassigned.transporter.removed", local.getName(), tenantUuid);
                return (T) Boolean.TRUE;
            }
        }.runAsSystem(tenantUuid);
        // A null result counts as not removed.
        return Boolean.TRUE.equals(removed);
    }
}
