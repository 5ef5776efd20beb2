/*
 * Creates, updates, rolls back, checks and removes tenants, each of which is either local or
 * remote. The public entry points pick the local or remote path from the request's remote flag.
 * Create and update share one method per path, told apart by whether the request is an
 * UpdateTenantRequest; both write the requested "desired" values, persist through gr and raise
 * events or alarms. Existing tenants change only under an exclusive lock that is released in
 * finally, while creates run the tenant-count licence check on a shared monitor. initialize must
 * run before canRemove, which reads the beans it collects.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantlicense.core.TenantLicenseService;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantCountLimitReachedAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateFinishedEvent;
import com.company.product.services.multitenancy.core.event.TenantCreateUpdateFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantRemoveFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantRemovedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.integration.TenantReferenceAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryServiceException;
import com.company.product.services.multitenancy.label.MultitenancyLabelService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.StatsInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.SpringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Spring component, a singleton by default, so concurrent calls share the reference-aware bean
 * collection and the create monitor.
 */
@Component
public class ManageTenantOperation extends AbstractTenantOperation {

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private TenantDiscoveryService tenantDiscoveryService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected MultitenancyLabelService multitenancyLabelService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    protected TenantInitializationService tenantInitializationService;

    @Autowired
    protected RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private TenantStatisticService tenantStatisticService;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private TenantAgendaService tenantAgendaService;

    @Autowired
    private TenantLicenseService tenantLicenseService;

    /**
     * Every TenantReferenceAware bean in the context, filled once by initialize; canRemove asks
     * each one for items that still point at a tenant.
     */
    private Collection<TenantReferenceAware> tenantReferenceAwareBeans;

    /**
     * Monitor held by both create paths while they count tenants and ask licensing whether one
     * more is allowed, so local and remote creates run that check one at a time.
     */
    private final Object CREATE_LOCK = new Object();

    /**
     * Gathers the TenantReferenceAware beans from the application context; until this runs, the
     * collection is null.
     */
    @PostInitialize
    public void initialize() {
        tenantReferenceAwareBeans = SpringUtils.getBeansOfType(applicationContext, TenantReferenceAware.class);
    }

    /**
     * A plain CreateTenantRequest makes the shared method treat the call as a create, and the
     * request's remote flag picks which shared method runs.
     */
    public Tenant create(CreateTenantRequest request) throws MultitenancyServiceException {
        return request.isRemoteTenant() ? doCreateOrUpdateRemoteTenant(request) : doCreateOrUpdateLocalTenant(request);
    }

    /**
     * Same dispatch as create. Because the request is an UpdateTenantRequest, the shared method
     * loads the existing tenant by id, locks it and takes the update branch.
     */
    public Tenant update(UpdateTenantRequest request) throws MultitenancyServiceException {
        return request.isRemoteTenant() ? doCreateOrUpdateRemoteTenant(request) : doCreateOrUpdateLocalTenant(request);
    }

    /**
     * Discards pending changes under an exclusive ROLLBACK lock. Any failure, including failing to
     * get the lock, is wrapped in MultitenancyServiceException, and finally releases the lock even
     * after the early return.
     */
    public void rollback(Tenant tenant) throws MultitenancyServiceException {
        LockResult lock = null;
        try {
            tenant = gr.reattach(tenant);
            lock = lockExclusively(
                tenant,
                toLockOwner(Lang.get("services.mt.lock.rollback")),
                LockingConstants.LOCK_REASON.ROLLBACK
            );
            // Reattached again once the lock is held, so the change status comes from current
            // state rather than from the copy taken before waiting for the lock.
            tenant = gr.reattach(tenant);
            // When the change status reports no changes there is nothing to undo, so
            // tenantService.rollback is skipped.
            if (!tenant.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            tenantService.rollback(tenant);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Remote tenants may always be removed and report no blocking items. For a local tenant, every
     * reference-aware bean lists the items still referring to it, and removal is allowed only when
     * the combined list is empty. For example, beans reporting 0 and 3 references give three
     * blocking items and a negative answer.
     */
    public OperationCheckResponse canRemove(Tenant tenant) throws MultitenancyServiceException {
        try {
            OperationCheckResponse response;
            if (tenant.isRemoteTenant()) {
                response = new OperationCheckResponse(null, null, true);
            } else {
                List<Identifiable> blockingItems = new ArrayList<>();
                for (TenantReferenceAware tenantReferenceAware : tenantReferenceAwareBeans) {
                    List<? extends Identifiable> list = tenantReferenceAware.getReferences(tenant);
                    // A plain concatenation; an item reported by two beans appears twice.
                    blockingItems.addAll(list);
                }
                response = new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
            }
            return response;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Removes inline or as a queued task named by the message key. In the async case the task
     * reports to request.success or request.failure itself. The outer catch only wraps errors from
     * enqueuing or from the synchronous removal.
     */
    public void remove(RemoveTenantRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.mt.task.destroy.name", factory -> {
                    try {
                        doRemoveTenant(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRemoveTenant(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Creates or updates a local tenant. A create checks the tenant-count limit, builds a
     * LOCAL_TENANT, allocates licence units and emits TenantCreateFinishedEvent after saving. An
     * update loads the tenant by id and holds an EDIT lock until finally. When a create fails
     * after the tenant object exists, its units and the tenant are removed; every failure then
     * raises TenantCreateUpdateFailedAlarm and is rethrown wrapped.
     */
    private Tenant doCreateOrUpdateLocalTenant(
        CreateTenantRequest request
    ) throws MultitenancyServiceException {
        LockResult lock = null;
        // Only an UpdateTenantRequest counts as an update; any other CreateTenantRequest, such as
        // the one passed by create, gives isNew true.
        boolean isNew = !(request instanceof UpdateTenantRequest);
        Tenant tenant = null;
        try {
            // Create is an atomic operation, as tenant limit may not be exceeded
            if (isNew) {
                synchronized (CREATE_LOCK) {
                    // Licensing compares the current tenant count against the maximum-tenant
                    // property. When it allows no more, canAdd is false and the create stops
                    // before any tenant object is built.
                    Integer instanceCount = gr.getInstanceCount(Tenant.class);
                    boolean canAdd = licensingService.canAddMore(
                        LicensingConstants.PROPERTY.SYS_MAX_TENANT_COUNT,
                        instanceCount
                    );
                    if (!canAdd) {
                        alerter.alarmError(
                            EventConstants.SOURCE.MT,
                            new TenantCountLimitReachedAlarm(request.getName(), instanceCount)
                        );
                        // Marked silent, so the outer catch raises its failure alarm as transient.
                        // tenant is still null here, so no cleanup runs; the monitor is released
                        // as the exception leaves the block.
                        throw new MultitenancyServiceException(
                            Lang.get("services.mt.tenant.limit.reached")
                        ).setSilent(true);
                    }
                }
            }
            tenant = isNew ?
                new Tenant()
                    .setType(Tenant.TYPE.LOCAL_TENANT)
                :
                gr.get(Tenant.class, ((UpdateTenantRequest) request).getId());
            // Fails when the update id matches no tenant; the catch then raises the alarm with a
            // null tenant and skips cleanup, because isNew is false.
            ValidationUtils.assertNotNull(tenant, "common.no.item");
            // Create does not need lock at this phase
            lock = isNew ? null : lockExclusively(
                tenant,
                toLockOwner(Lang.get("services.mt.lock.create")),
                LockingConstants.LOCK_REASON.EDIT
            );
            // save "desired" values
            setDesiredContactInfo(tenant, request);
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            // The request overwrites current contact and allocation values only for a new tenant
            // or one whose create is still pending. For any other tenant the request lands only in
            // the desired fields, and the change status becomes CHANGE_PENDING, which rollback
            // later sees as pending changes.
            if (isNew || tenant.getStateInfo().getChangeStatus().createIsPending()) {
                if (isNew) {
                    initStateInfo(tenant, now);
                }
                // synchronize with desired
                setContactInfo(tenant, request);
                // Zeroes both current and desired allocations. The desired ones are set from the
                // request a few lines below, so a pending create ends with current at zero and
                // desired as requested.
                initAllocationInfo(tenant);
            } else {
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            // Temp Inventory
            if (isNew || tenant.getTenantInventoryReference() == null) {
                // A reference is made only when the tenant has none, stamped with the same now as
                // the tenant; the temporary inventory JSON below is replaced on every create and
                // update.
                TenantInventoryReference tenantInventoryReference = new TenantInventoryReference()
                    .setAdded(now);
                tenant.setTenantInventoryReference(tenantInventoryReference);
            }
            // The temporary inventory nodes are stored as one JSON string made by the shared Gson
            // instance, not as separate records.
            tenant.getTenantInventoryReference().setJsonInventoriesTemp(
                SerializationUtils.getSharedGsonInstance().toJson(request.getTempInventoryNodes())
            );
            // Takes a fresh timestamp, so updated can be slightly later than the now used for
            // added.
            tenant.getTenantInventoryReference().setUpdated(DatetimeUtils.getCurrentDatetime());
            // synchronize LicenseAllocationInfo
            tenant.getLicenseAllocationInfo()
                .setAllocatedForRtrDesired(request.getAllocatedForRtr())
                .setAllocatedProtectedVmsForRtrDesired(request.getAllocatedProtectedVmsForRtr())
                .setAllocatedForMonitoringDesired(request.getAllocatedForMonitoring())
                .setAllocatedDesired(request.getAllocated())
                .setAllocatedProtectedVmsDesired(request.getAllocatedProtectedVms())
                .setAllocatedEc2InstancesDesired(request.getAllocatedEc2Instance())
                .setAllocatedPhysicalServersDesired(request.getAllocatedPhysicalServer())
                .setAllocatedPhysicalWorkstationsDesired(request.getAllocatedPhysicalWorkstation())
                .setAllocatedOffice365UsersDesired(request.getAllocatedOffice365User())
                .setAllocatedOracleDatabasesDesired(request.getAllocatedOracleDatabase())
                .setAllocatedTotalNasSizeDesired(request.getAllocatedNasSize())
            ;
            // Allocate license for CREATE
            if (isNew) {
                // Only creates allocate licence units, keyed by the UUID set in initStateInfo;
                // updates record desired allocations only. The constructor takes the counts in a
                // different order from the desired setters above, so keep both lists aligned when
                // adding a unit type.
                licensingService.allocateLicenseUnits(
                    tenant.getUuid(),
                    new AllocationInfo(
                        request.getAllocated(),
                        request.getAllocatedProtectedVms(),
                        request.getAllocatedEc2Instance(),
                        request.getAllocatedPhysicalServer(),
                        request.getAllocatedPhysicalWorkstation(),
                        request.getAllocatedOffice365User(),
                        request.getAllocatedOracleDatabase(),
                        request.getAllocatedNasSize(),
                        request.getAllocatedForRtr(),
                        request.getAllocatedProtectedVmsForRtr(),
                        request.getAllocatedForMonitoring()
                    )
                );
            }
            // Labels
            List<Label> labels = multitenancyLabelService.syncLabels(request.getLabels(), tenant.getLabels());
            // The label service reconciles the request's labels with the tenant's current ones,
            // and its result replaces the tenant's list.
            tenant.setLabels(labels);
            // Save
            tenant
                .setUpdated(now)
                .getStateInfo()
                .setAlert(null);
            // The instance returned by save is kept; it is what the event carries and what the
            // method returns.
            tenant = gr.save(tenant);
            // event info
            if (isNew) {
                alerter.eventInfo(EventConstants.SOURCE.MT, new TenantCreateFinishedEvent(tenant));
            }
        } catch (Throwable t) {
            // tenant is non-null as soon as the new object is built, so this cleanup also runs
            // when the failure came before save or before licence allocation.
            if (isNew && tenant != null) {
                // removeLicenseUnits for CREATE
                licensingService.removeAllocatedUnits(tenant.getUuid());
                // remove Tenant
                try { tenantDiscoveryService.remove(tenant, true); } catch (TenantDiscoveryServiceException e) {
                    // A failed tenant removal is only reported, so the original error still
                    // reaches the alarm and the caller.
                    alerter.error(e);
                }
            }

            // Only a silent MultitenancyServiceException, such as the tenant-limit one, makes the
            // failure alarm transient; every other error gives a regular alarm.
            final boolean keepSilence = (t instanceof MultitenancyServiceException) && ((MultitenancyServiceException) t).isSilent();
            alerter.alarmError(
                EventConstants.SOURCE.MT,
                new TenantCreateUpdateFailedAlarm(tenant, request.getName(), Utils.getDescription(t), isNew).setTransient(keepSilence)
            );
            // Wraps even an existing MultitenancyServiceException, so callers always get a new
            // wrapper around the cause.
            throw new MultitenancyServiceException(t);
        } finally {
            // lock is null for creates and for updates that failed before locking, and it is
            // passed to unlock in both cases.
            lockService.unlock(lock);
        }
        return tenant;
    }

    /**
     * Same steps as the local path, with these differences: the tenant is built as REMOTE_TENANT,
     * no licence units are allocated and no desired allocation values are written. Cleanup after a
     * failed create only removes the tenant, passing false where the local path passes true.
     */
    protected Tenant doCreateOrUpdateRemoteTenant(
        CreateTenantRequest request
    ) throws MultitenancyServiceException {
        LockResult lock = null;
        boolean isNew = !(request instanceof UpdateTenantRequest);
        Tenant tenant = null;
        try {
            // Create is an atomic operation, as tenant limit may not be exceeded
            if (isNew) {
                synchronized (CREATE_LOCK) {
                    Integer instanceCount = gr.getInstanceCount(Tenant.class);
                    boolean canAdd = licensingService.canAddMore(
                        LicensingConstants.PROPERTY.SYS_MAX_TENANT_COUNT,
                        instanceCount
                    );
                    if (!canAdd) {
                        alerter.alarmError(
                            EventConstants.SOURCE.MT,
                            new TenantCountLimitReachedAlarm(request.getName(), instanceCount)
                        );
                        throw new MultitenancyServiceException(
                            Lang.get("services.mt.tenant.limit.reached")
                        ).setSilent(true);
                    }
                }
            }
            tenant = isNew ?
                new Tenant()
                    .setType(Tenant.TYPE.REMOTE_TENANT)
                :
                gr.get(Tenant.class, ((UpdateTenantRequest) request).getId());
            ValidationUtils.assertNotNull(tenant, "common.no.item");

            // Create does not need lock at this phase
            lock = isNew ? null : lockExclusively(
                tenant,
                toLockOwner(Lang.get("services.mt.lock.create")),
                LockingConstants.LOCK_REASON.EDIT
            );
            // save "desired" values
            setDesiredContactInfo(tenant, request);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Same rule as the local path: a new tenant or one whose create is pending takes the
            // request's contact info and zeroed allocations. Otherwise only desired values change,
            // and the status becomes CHANGE_PENDING.
            if (isNew || tenant.getStateInfo().getChangeStatus().createIsPending()) {
                if (isNew) {
                    initStateInfo(tenant, now);
                }
                // synchronize with desired
                setContactInfo(tenant, request);
                initAllocationInfo(tenant);
            } else {
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            // Temp Inventory
            if (isNew || tenant.getTenantInventoryReference() == null) {
                TenantInventoryReference tenantInventoryReference = new TenantInventoryReference()
                    .setAdded(now);
                tenant.setTenantInventoryReference(tenantInventoryReference);
            }
            tenant.getTenantInventoryReference().setJsonInventoriesTemp(
                SerializationUtils.getSharedGsonInstance().toJson(request.getTempInventoryNodes())
            );
            tenant.getTenantInventoryReference().setUpdated(DatetimeUtils.getCurrentDatetime());
            // Labels
            List<Label> labels = multitenancyLabelService.syncLabels(request.getLabels(), tenant.getLabels());
            tenant.setLabels(labels);
            // Save
            tenant
                .setUpdated(now)
                .getStateInfo()
                .setAlert(null);
            tenant = gr.save(tenant);
            // event info
            if (isNew) {
                alerter.eventInfo(EventConstants.SOURCE.MT, new TenantCreateFinishedEvent(tenant));
            }
        } catch (Throwable t) {
            // No licence units are allocated on this path, so cleanup removes only the tenant.
            if (isNew && tenant != null) {
                // remove Tenant
                try { tenantDiscoveryService.remove(tenant, false); } catch (TenantDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }

            final boolean keepSilence = (t instanceof MultitenancyServiceException) && ((MultitenancyServiceException) t).isSilent();
            alerter.alarmError(
                EventConstants.SOURCE.MT,
                new TenantCreateUpdateFailedAlarm(tenant, request.getName(), Utils.getDescription(t), isNew).setTransient(keepSilence)
            );
            throw new MultitenancyServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
        return tenant;
    }

    // ******************************** private ********************************

    private void setDesiredContactInfo(Tenant tenant, CreateTenantRequest request) {
        // A null field leaves the previous desired value in place, so an update may send only what
        // changes. showName has no null case and is always overwritten.
        if (request.getName() != null) {
            tenant.setNameDesired(request.getName());
        }
        if (request.getEmail() != null) {
            tenant.setEmailDesired(request.getEmail());
        }
        if (request.getPhone() != null) {
            tenant.setPhoneDesired(request.getPhone());
        }
        if (request.getWebsite() != null) {
            tenant.setWebsiteDesired(request.getWebsite());
        }
        if (request.getAddress() != null) {
            tenant.setAddressDesired(request.getAddress());
        }
        tenant.setShowNameDesired(request.isShowName());
    }

    /**
     * Unlike the desired setter, this copies every field including nulls and clears the logo, so a
     * missing request field clears the current value.
     */
    private void setContactInfo(Tenant tenant, CreateTenantRequest request) {
        tenant
            .setName(request.getName())
            .setEmail(request.getEmail())
            .setPhone(request.getPhone())
            .setWebsite(request.getWebsite())
            .setAddress(request.getAddress())
            .setLogo(null)
            .setShowName(request.isShowName());
    }

    /**
     * Sets initial state values prior Tenant creation
     */
    private void initStateInfo(Tenant tenant, DateTime time) {
        // A new tenant starts as CREATE_PENDING, disabled, at progress 0 with OK state. This
        // status is what sends later updates down the pending-create branch.
        StateInfo si = new StateInfo()
            .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
            .setStatus(StateInfo.STATUS.NONE)
            .setState(Stateful.STATE.OK)
            .setEnabled(false)
            .setProgress(0);
        // Error and warning counters start at zero, and the alarm state starts OK, stamped with
        // the creation time.
        StatsInfo sti = new StatsInfo()
            .setAlarmState(StatsInfo.ALARM_STATE.OK)
            .setInsideErrors(0L)
            .setInsideWarnings(0L)
            .setOutsideErrors(0L)
            .setOutsideWarnings(0L)
            .setUpdated(time);
        // A random UUID is assigned here, so it exists before licence allocation and before the
        // first save.
        tenant
            .setStateInfo(si)
            .setStatsInfo(sti)
            .setUuid(UUID.randomUUID().toString())
            .setAdded(time);
        // An existing allocation object is kept. initAllocationInfo, called right after for new
        // tenants, dereferences it and needs it non-null.
        if (tenant.getLicenseAllocationInfo() == null) {
            tenant.setLicenseAllocationInfo(new LicenseAllocationInfo());
        }
    }

    private void initAllocationInfo(Tenant tenant) {
        // Resets each current and desired allocation to zero; monitored VMs have only a current
        // value to reset.
        tenant.getLicenseAllocationInfo()
            .setAllocated(0)
            .setAllocatedDesired(0)
            .setAllocatedForRtr(0)
            .setAllocatedForRtrDesired(0)
            .setAllocatedForMonitoring(0)
            .setAllocatedForMonitoringDesired(0)
            .setAllocatedProtectedVms(0)
            .setAllocatedProtectedVmsDesired(0)
            .setAllocatedProtectedVmsForRtr(0)
            .setAllocatedProtectedVmsForRtrDesired(0)
            .setAllocatedEc2Instances(0)
            .setAllocatedEc2InstancesDesired(0)
            .setAllocatedPhysicalServers(0)
            .setAllocatedPhysicalServersDesired(0)
            .setAllocatedPhysicalWorkstations(0)
            .setAllocatedPhysicalWorkstationsDesired(0)
            .setAllocatedOffice365Users(0)
            .setAllocatedOffice365UsersDesired(0)
            .setAllocatedOracleDatabases(0)
            .setAllocatedOracleDatabasesDesired(0)
            .setAllocatedTotalNasSize(0L)
            .setAllocatedTotalNasSizeDesired(0L)
            .setAllocatedMonitoredVms(0)
        ;
    }

    /**
     * A remote removal disconnects first and then runs the same local removal.
     */
    private void doRemoveTenant(final RemoveTenantRequest request) throws MultitenancyServiceException {
        if (request.isRemoteTenant()) {
            doRemoveRemoteTenant(request);
        } else {
            doRemoveLocalTenant(request);
        }
    }

    private void doRemoveRemoteTenant(final RemoveTenantRequest request) throws MultitenancyServiceException {
        try {
            String tenantUuid = request.getTenant().getUuid();
            // Disconnects only while a connection is open. Any failure is wrapped, and the local
            // removal then does not run.
            if (remoteTenantConnectionInfoService.isConnected(tenantUuid)) {
                remoteTenantConnectionInfoService.disconnectRemoteTenant(
                    tenantUuid,
                    true
                );
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
        doRemoveLocalTenant(request);
    }

    /**
     * Under an exclusive DELETE lock, this stops data collection if it is running and disables the
     * tenant if it is enabled. It then runs the removal hooks, clears alarms, deletes referring
     * records and removes the tenant through discovery, emits TenantRemovedEvent and runs the
     * after-removal hook. The first reattach sits outside the try, so a failure there raises no
     * removal alarm.
     */
    private void doRemoveLocalTenant(final RemoveTenantRequest request) throws MultitenancyServiceException {
        LockResult lock = null;
        Tenant tenant = gr.reattach(request.getTenant());
        String tid = tenant.getUuid();
        // The request's silent flag makes both the removed event and the failure alarm transient.
        boolean silent = request.isSilent();
        try {
            // stop multitenancy data collect first
            LockedStatus lockedStatus = lockService.getLockedStatus(tenant);
            // Data collection is detected by its lock reason on the tenant. A null status means
            // the tenant holds no locks, so nothing is stopped.
            if (lockedStatus != null && lockedStatus.getLockReasons().contains(
                LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION)) {
                mtDataCollectOperation.stop(tid, Lang.get("services.mt.data.collect.stop.reason.before.removed"));
            }
            lock = lockExclusively(
                tenant,
                toLockOwner(Lang.get("services.mt.lock.removal")),
                LockingConstants.LOCK_REASON.DELETE
            );
            // Simulate disable process
            tenant = gr.reattach(tenant);
            // Disabling goes through multitenancyService with the request's remote flag and a
            // MANUAL reason. The tenant thus follows the normal disable path before the removal
            // hooks run.
            if (MultitenancyInfoService.isEnabled(tid)) {
                EnableTenantRequest disableRequest = new EnableTenantRequest()
                    .setEnable(false)
                    .setRemoteTenant(request.isRemoteTenant())
                    .setTenant(tenant)
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL);
                multitenancyService.enable(disableRequest);
            }
            // Service-provider specific removal
            tenantInitializationService.runRemoval(
                tenant.getUuid(),
                tenant.getNameDesired(),
                request.isRemoteTenant(),
                request.isDestroy()
            );
            // Clear alarms
            alerter.clearAlarmsForItem(tenant);
            // Remove from Discovery
            Tenant finalTenant = gr.reattach(tenant);
            boolean wasDestroyed = false;
            try {
                // remove tenant references
                removeReference(tid, tenant.getId());
                tenantDiscoveryService.remove(finalTenant, request.isDestroy());
                // True only when discovery removal succeeded for a destroy request. A plain
                // removal or any failure leaves it false, and the event and the after-removal hook
                // both receive that value.
                wasDestroyed = request.isDestroy();
            } catch (Throwable t) { alerter.error(t); }
            // Notify
            alerter.eventInfo(EventConstants.SOURCE.MT, new TenantRemovedEvent(tenant.getNameDesired(), wasDestroyed).setTransient(silent));
            // Service-provider specific callback
            tenantInitializationService.runAfterRemoval(
                tenant.getUuid(),
                tenant.getNameDesired(),
                request.isRemoteTenant(),
                wasDestroyed
            );
        } catch (Throwable t) {
            // When the request allows skipping and a LockServiceException came before any lock was
            // held, the tenant is left as it is with no alarm and no exception; finally still
            // runs.
            if (lock == null &&
                (t instanceof LockServiceException) &&
                request.isSkipOnLockFail()) {
                return; // skip this tenant
            }

            String reason = Utils.getDescription(t);
            // Folder permission problems get a dedicated reason
            if (Utils.isFolderPermissionIssue(t)) {
                reason = Lang.get("services.mt.tenant.folder.inaccessible");
            }
            alerter.alarmWarning(
                EventConstants.SOURCE.MT,
                new TenantRemoveFailedAlarm(tenant, reason).setTransient(silent)
            );
            throw new MultitenancyServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Deletes the tenant's licence and statistic records by UUID and its events and agenda by
     * numeric id, in that order. It then logs the returned ids and counts under one message key.
     * Any failure stops the remaining steps and is wrapped.
     */
    private void removeReference(String tid, Long tenantId) throws MultitenancyServiceException {
        try {
            // TenantLicense
            Long tenantLicenseId = tenantLicenseService.removeTenantLicenseByTenant(tid);
            // TenantStatistic
            Long tenantStatisticId = tenantStatisticService.removeByTenantUuid(tid);
            // Events
            int recordsTenantEventCleaned = tenantEventService.runRemoveTenantEventListUntilDoneByTenant(tenantId);
            // Agenda
            int recordsTenantAgendaCleaned = tenantAgendaService.runRemoveTenantAgendaListUntilDoneByTenant(tenantId);
            // info
            alerter.l7info(
                "services.mt.tenant.refer.items.by.tenant.removal.info",
                tid,
                tenantLicenseId,
                tenantStatisticId,
                recordsTenantEventCleaned,
                recordsTenantAgendaCleaned
            );
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
}
