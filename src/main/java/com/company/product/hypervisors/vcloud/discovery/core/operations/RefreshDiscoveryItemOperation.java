/*
 * Refreshes one vCloud Director discovery item and offers two helper checks used before an item is
 * created. run locks the item and hands it to doRefresh. doRefresh connects to the director, opens
 * each enabled vCenter, checks the item's uniqueness, reads hosts, datastores, organizations,
 * VDCs, vApps and VMs into a DiscoveryContext, marks stale inventory, runs ICT and removes what is
 * planned for removal. Any failure in that sequence goes to handleFailure, which turns it into an
 * alarm or an attached alert, and the item is set INACCESSIBLE. validateVcloudConnection and
 * getVirtualCenters each open their own VcloudService from request credentials and close it in
 * finally.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.ValidateVcloudConnectionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.event.InvalidTargetHostAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcenterCannotConnectAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcenterDiscoveryInvalidAuthAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudCannotConnectAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConfirmToProceedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConnectionRefusedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConnectionTimeoutAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudDiscoveryInvalidAuthAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudInsufficientPermissionAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudNoPermissionAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudVersionNotSupportedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.vcloud.discovery.core.parse.VcloudUniquenessDetector;
import com.company.product.hypervisors.vcloud.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vcloud.discovery.core.services.HostService;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDiscoveryItemService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.GetCredentialsResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.AboveSupportedVcloudHostVersionException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.BelowSupportedVcloudHostVersionException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DifferentVcloudException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DuplicateVcloudException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.HasVirtualCenterReference;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.InsufficientPermissionsException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDirectorServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryItemServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualCenterNetworkServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.DatastoreRecord;
import com.company.product.libs.vcloud.model.Datastores;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.model.Hosts;
import com.company.product.libs.vcloud.model.OrgRecord;
import com.company.product.libs.vcloud.model.Organizations;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VApps;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.model.VirtualCenterRecord;
import com.company.product.libs.vcloud.model.VirtualCenters;
import com.company.product.libs.vcloud.model.VirtualDatacenters;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.model.Vms;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.filter.Condition;
import com.company.product.libs.vcloud.service.call.filter.Filter;
import com.company.product.libs.vcloud.service.exception.AccessForbiddenException;
import com.company.product.libs.vcloud.service.exception.AuthInvalidException;
import com.company.product.libs.vcloud.service.exception.HttpException;
import com.company.product.libs.vcloud.service.exception.InvalidTargetHostException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean for the vCloud refresh. It holds no per-refresh state in fields, so one instance can
 * serve any number of items; everything per run travels in parameters and the DiscoveryContext.
 */
@Component("VcloudRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /**
     * Used to attach alerts to an item and to publish its progress percentage.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Writes the item's status, state and confirm-to-proceed flag.
     */
    @Autowired
    private VcloudDiscoveryItemService vcloudDiscoveryItemService;

    @Autowired
    private VcloudUniquenessDetector vcloudUniquenessDetector;

    @Autowired
    private VcloudDirectorService vcloudDirectorService;

    /**
     * Source of the vCenters stored for an item and of their saved credentials; also persists
     * vCenter items supplied with a refresh request.
     */
    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    @Autowired
    private VappService vappService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private HostService hostService;

    @Autowired
    private DatastoreService datastoreService;

    /**
     * Used only after a failed first discovery of a new item, to drop the child contents that
     * attempt stored.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * Returns, per type, the ids of inventory items planned for removal; removeInaccessibleItems
     * filters and then removes that map.
     */
    @Autowired
    @Qualifier("VcloudMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;

    @Autowired
    @Qualifier("VcloudRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

    @Autowired
    @Qualifier("VcloudFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    @Autowired
    private IctService ictService;

    /**
     * Progress value posted once all steps have succeeded, whatever progress the per-record steps
     * reached.
     */
    private static final int PROGRESS_DONE = 100;
    /**
     * VDC records whose status equals this, ignoring case, are skipped by
     * discoverVirtualDatacenters.
     */
    private static final String ERROR_STATUS = "ERROR";

    /**
     * doRefresh catches and handles its own failures, so the catch below only sees failures from
     * setting the log prefix, locking or reattaching.
     */
    public void run(RefreshDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {

        // Stays null until the lock is acquired; the catch uses this to tell a lock failure apart
        // from a later one.
        LockResult lock = null;
        VcloudDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read from the item as submitted, before reattach, and only choose the
        // alert title in the catch.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            alerter.setLogPrefix(Options.prefixedBy(di));
            lock = lockExclusively(di, LockOwner.create(Lang.get("vcloud.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);

            di = gr.reattach(di);

            doRefresh(di, request.getVcenterItems(), request.getPreferredErrorTarget());

        } catch (Throwable t) {
            // convenient catcher

            if(lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                // also no error display
                return;
            }

            // For example, an existing item with pending changes (isNew false, hasChanges true)
            // gets the "cannot edit" title; with no pending changes it gets "cannot refresh".
            String typeName = getDiTypeName();

            // Failures while reporting are only logged, so the original throwable is still wrapped
            // and rethrown below.
            try {
                AbstractEvent alarm = new EventError63(di, typeName, Utils.getDescription(t));

                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {

                    String title = Lang.get(isNew ? "vcloud.event.di.cannot.add.title"
                            : (hasChanges ? "vcloud.event.di.cannot.edit.title" : "vcloud.event.di.cannot.refresh.title"),typeName);
                            hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }

            } catch (Exception e) {
                alerter.error(e);
            }

            // The item is set INACCESSIBLE only when this call holds the lock; an item that could
            // not be locked is left as it was.
            if(lock != null) {
                try { vcloudDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false); } catch(VcloudDiscoveryItemServiceException e) { alerter.error(e); }
            }

            throw new VcloudDiscoveryServiceException(t);
        } finally {
            // Runs on every path, including the quiet return above, so the log prefix never leaks
            // into later log lines.
            lockService.unlock(lock);
            alerter.resetLogPrefix();
        }
    }

    /**
     * Tests the credentials in the request without storing anything. Every outcome, including a
     * thrown failure, comes back as a response. A response built from text carries the problem
     * description; the no-argument response means success, possibly with a warning.
     */
    public ValidateVcloudConnectionResponse validateVcloudConnection(CreateVcloudDiscoveryItemRequest request, VcloudDiscoveryItem di) {

        VcloudService vCloudService = null;

        try {
            vCloudService = new VcloudService(request.getHost(), request.getPort(), request.getUsername(), request.getPassword());

            // Without an authorization token no further calls are made; the invalid-auth alarm is
            // built only to obtain its description text.
            if (vCloudService.hasAuthorizationToken()) {

                VirtualCenters virtualCenters = vCloudService.getVirtualCenters();

                // A null list is treated as "no vCenters configured" and rejects the connection.
                // getVirtualCenters does not have this check.
                if (virtualCenters == null) {
                    // no virtual centers configured

                    return new ValidateVcloudConnectionResponse(Lang.get("vcloud.event.di.failed.empty.vc.list"));
                }

                ValidateVcloudConnectionResponse response = new ValidateVcloudConnectionResponse();

                String apiVersion = vCloudService.getApiVersion();

                String typeName = getDiTypeName();

                // A version outside 35.0 to 39.0 only adds a warning and does not reject the
                // connection. For example, "34.0" and "40.0" produce the warning, while "35.0" and
                // "39.0" do not.
                if ((VersionComparator.compare(apiVersion, "35.0", 2) < 0)
                        || (VersionComparator.compare(apiVersion, "39.0", 2) > 0)) {
                    response.setWarningTitle(Lang.get("vcloud.event.di.update.confirm.to.proceed.title", request.getHost(), typeName));
                    response.setWarningText(Lang.get("vcloud.event.di.update.confirm.to.proceed.text2"));
                }

                return response;
            } else {
                String text = new VcloudDiscoveryInvalidAuthAlarm(di, getDiTypeName()).getDescription();

                return new ValidateVcloudConnectionResponse(text);
            }
        } catch (Throwable t) {

            String typeName = getDiTypeName();

            // Logs the HTTP response code when the outer throwable, not its root cause, is an
            // HttpException.
            if (t instanceof HttpException) {
                alerter.error(t + " " + ((HttpException) t).getResponseCode());
            }

            Throwable rootCause = Utils.getRootCause(t);

            AbstractEvent alarm;

            // The alarm is chosen from the root cause, with connection errors checked first. The
            // alarm is never raised; only its description reaches the caller.
            if (Utils.isConnectionException(rootCause)) {
                alarm = new VcloudCannotConnectAlarm(di, typeName);
            } else if (rootCause instanceof AccessForbiddenException) {
                // di may be null here, so a throwaway item carrying the request host stands in for
                // the alarm text.
                alarm = new VcloudInsufficientPermissionAlarm(di != null ? di : new VcloudDiscoveryItem().setHost(request.getHost()), typeName);
            } else if (rootCause instanceof InvalidTargetHostException) {
                alarm = new InvalidTargetHostAlarm(di, typeName);
            } else if (rootCause instanceof AuthInvalidException) {
                // This branch always uses a fresh item holding only the request host, even when di
                // is given.
                alarm = new VcloudDiscoveryInvalidAuthAlarm(new VcloudDiscoveryItem().setHost(request.getHost()), typeName);
            } else {
                alarm = new EventError63(di, typeName, Utils.getDescription(rootCause));
            }

            return new ValidateVcloudConnectionResponse(alarm.getDescription());
        } finally {
            // Close errors are logged and swallowed so they cannot replace the response.
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable ignored) {
                    alerter.error(ignored);
                }
            }
        }
    }

    /**
     * Builds the vCenter list shown for a director. vCenters already stored for di come first.
     * Each vCenter reported by the director is then merged into them by instance UUID or appended.
     * Passwords are never returned: a stored password becomes the literal "$FAKE_PASSWORD$", and a
     * missing one becomes an empty string.
     */
    public GetVirtualCentersResponse getVirtualCenters(GetVirtualCentersRequest request, VcloudDiscoveryItem di) throws VcloudDiscoveryServiceException {

        VcloudService vCloudService = null;

        try {
            GetVirtualCentersResponse response = new GetVirtualCentersResponse();
            List<VirtualCenterDiscoveryItem> items = new ArrayList<>();

            // di is null when no item exists yet, so only the director's own vCenters are listed.
            if (di != null) {
                // get existing vcs

                List<VirtualCenter> existingVirtualCenters = virtualCenterService.getWithDiscoveryItem(di);

                for (VirtualCenter vc : existingVirtualCenters) {
                    VirtualCenterDiscoveryItem item = new VirtualCenterDiscoveryItem();

                    item.setHost(vc.getHost())
                            .setInstanceUuid(vc.getInstanceUuid())
                            .setVcloudUuid(vc.getVcloudUuid())
                            .setName(vc.getName())
                            .setUsername(vc.getUsername())
                            .setPassword(vc.getPassword() == null ? "" : "$FAKE_PASSWORD$")
                            .setEnabled(vc.getEnabled());

                    items.add(item);
                }
            }

            vCloudService = new VcloudService(request.getHost(), request.getPort(), request.getUsername(), request.getPassword());

            VirtualCenters virtualCenters = vCloudService.getVirtualCenters();

            // An empty record list leaves the stored items unchanged. Stored vCenters the director
            // no longer reports are never removed from the list.
            if (virtualCenters.getVirtualCenterRecords().size() > 0) {

                for (VirtualCenterRecord rec : virtualCenters.getVirtualCenterRecords()) {

                    VirtualCenterDiscoveryItem item = getVcenterItemByUuid(items, rec.getUuid());

                    // A vCenter the director reports but the item has not stored yet gets a new
                    // entry keyed by its instance UUID. Its enabled flag is not set here.
                    if (item == null) {
                        item = new VirtualCenterDiscoveryItem();
                        item.setInstanceUuid(rec.getUuid());

                        items.add(item);
                    }

                    int index = rec.getUrl().indexOf('/', 9);

                    String vcUrl = rec.getUrl().substring(0, index);

                    if (VcloudUtils.getPort(vcUrl) == 0) {
                        // https://203.0.113.4:0
                        vcUrl = vcUrl.split(":0")[0];
                    }


                    // Host and name come from the director and overwrite the stored values of a
                    // matched item.
                    item.setHost(vcUrl)
                            .setName(rec.getName());

                    item.setVcloudUuid(VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails()));

                    // Credentials are looked up by instance UUID. When none are found, a matched
                    // item keeps the username and masked password it got from storage.
                    GetCredentialsResponse getCredentialsResponse = virtualCenterService.getCredentials(rec.getUuid());

                    if(null != getCredentialsResponse)
                        item.setUsername(getCredentialsResponse.getUsername())
                                .setPassword(getCredentialsResponse.getPassword() == null ? "" : "$FAKE_PASSWORD$");
                }
            }

            return response.setVirtualCenters(items);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable ignored) {
                    alerter.error(ignored);
                }
            }
        }
    }

    /**
     * Linear search returning the first item whose instance UUID equals uuid, or null when none
     * does.
     */
    private VirtualCenterDiscoveryItem getVcenterItemByUuid(List<VirtualCenterDiscoveryItem> items, String uuid) {

        for (VirtualCenterDiscoveryItem item : items) {
            if (item.getInstanceUuid().equals(uuid)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Localized display name of the item type, used in alarm texts, alert titles and event info.
     */
    private static String getDiTypeName() {
        return Lang.get("name.vcloud.director");
    }

    /**
     * Runs the full refresh and never rethrows. On success the item ends in state OK. On any
     * failure, a failed event is posted, handleFailure reports the problem and the item is set
     * INACCESSIBLE. Each of those three failure steps is guarded separately, so one failing does
     * not skip the next.
     */
    private void doRefresh(VcloudDiscoveryItem di, List<VirtualCenterDiscoveryItem> vCenterItems, AbstractRequest.ERROR_TARGET preferredErrorTarget) {

        VcloudService vCloudService = null;
        // Start time for the duration in whole seconds reported by the updated and failed events;
        // a run lasting 125 seconds reports 125.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Read again from the reattached item, since it selects the context type and the event
        // flags.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        final String itemType = getDiTypeName();
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(itemType).setName(di.getHost()).setTitle(itemType);
        try {
            alerter.l7info("vcloud.services.discovery.starting", di.getHost(), di.getPort(), di.getUsername(), di.getId());
            // The returned event is the one whose progress the discovery steps advance and that is
            // set to 100 at the end.
            Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));

            vcloudDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            vCloudService = new VcloudService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());

            // Enabled vCenters are opened before the director is queried. A vCenter failure
            // therefore aborts the refresh and names that vCenter in the alarm.
            assertVirtualCenterAvailable(di, vCenterItems);

            final String apiVersion = vCloudService.getApiVersion();

            alerter.l7info("vcloud.services.discovery.host.info", di.getHost(), apiVersion);

            // Missing authorization goes through the generic failure path as
            // InvalidCredentialsException.
            if (!vCloudService.hasAuthorizationToken()) {
                throw new InvalidCredentialsException();
            }

            // A flag left by an earlier version warning is cleared once the director is reachable
            // with valid credentials; handleFailure sets it again if the version check fails.
            if (di.getConfirmToProceed()) {
                vcloudDiscoveryItemService.setConfirmToProceed(di, false);
            }

            // Its result is not used; only the Different and Duplicate exceptions it throws
            // matter, and handleFailure maps them to alarms.
            checkUniqueness(di, isNew);

            VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);

            // Runs before any content is read, so an exception here reaches handleFailure without
            // touching stored inventory.
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, vcloudDirector);

            // An existing item gets an UpdateDiscoveryContext and a new item a plain
            // DiscoveryContext; every later step works on this one context.
            DiscoveryContext topLevelContext = !isNew ?
                    new UpdateDiscoveryContext(di, vcloudDirector) :
                    new DiscoveryContext(di, vcloudDirector);

            // A null list means the request brought no vCenter edits, and the stored vCenters stay
            // as they are.
            if (vCenterItems != null) {
                virtualCenterService.storeVirtualCenterDiscoveryItems(vCenterItems, topLevelContext);
            }

            discoverVcloudContent(vCloudService, topLevelContext, event);

            // Marking uses the context timestamp, so items not touched by this discovery can be
            // told apart from those just stored.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(topLevelContext, di, topLevelContext.getTimestamp());

            // ICT failures are only logged and do not stop removal or the OK state.
            try {
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.VCLOUD));
            } catch (Throwable t) {
                alerter.error(t);
            }

            removeInaccessibleItems(di, plannedForRemoval);

            alerter.updateProgressAndDescription(event, PROGRESS_DONE, null);


            // State OK is set only after discovery, marking, ICT and removal have all been
            // attempted.
            vcloudDiscoveryItemService.setState(di, Stateful.STATE.OK, false,EventError321.class);

            DateTime finishDate = DatetimeUtils.getCurrentDatetime();

            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(discoveryItemEventInfo,
                    Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));

        } catch (Throwable t) {

            // The original throwable is logged before classification, because handleFailure keeps
            // only an alarm description.
            alerter.error(t);

            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo,
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));

            try {
                // handleFailure can itself throw, for example FeatureNotSupportedException for an
                // unauthorized vCenter without a reference. In that case no alarm or alert is
                // produced, and the item is still set INACCESSIBLE below.
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable tt) {
                alerter.error(tt);
            }

            try {
                vcloudDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable tt) {
                alerter.error(tt);
            }

        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable ignored) {
                    alerter.error(ignored);
                }
            }
        }
    }

    /**
     * Proves each enabled vCenter can be opened by creating and closing a service instance. With
     * no items in the request the stored vCenters are used; otherwise the request's items are
     * used. Disabled vCenters and an empty list pass without any connection.
     */
    private void assertVirtualCenterAvailable(VcloudDiscoveryItem di, List<VirtualCenterDiscoveryItem> vcItems)
            throws VirtualCenterNetworkServiceException,
            VcloudDiscoveryServiceException {

        VirtualCenterDiscoveryItem failedVcenterDi = null;

        try {
            if (vcItems == null || vcItems.isEmpty()) {
                List<VirtualCenter> vCenters = virtualCenterService.getWithDiscoveryItem(di);

                // One shared item is reused, and only its host is overwritten per vCenter. When a
                // failure happens, it names the vCenter that was being opened.
                failedVcenterDi = new VirtualCenterDiscoveryItem();

                for (VirtualCenter vcService : vCenters) {
                    if (vcService.getEnabled()) {

                        failedVcenterDi.setHost(vcService.getHost());

                        CloseableServiceInstance si = VcloudUtils.createServiceInstance(vcService.getShortHostName(), vcService.getPort(),
                                vcService.getUsername(), vcService.getPassword());

                        si.close();
                    }
                }
            } else {

                for (VirtualCenterDiscoveryItem vcdi : vcItems) {

                    if (vcdi.getEnabled()) {

                        failedVcenterDi = vcdi;

                        // The host string is split into host and port. A port that is not numeric
                        // makes parseInt throw, which is reported as
                        // VcloudDiscoveryServiceException.
                        String[] hostAndPort = VcloudUtils.getHostAndPort(vcdi.getHost());

                        CloseableServiceInstance si = VcloudUtils.createServiceInstance(hostAndPort[0], Integer.parseInt(hostAndPort[1]),
                                vcdi.getUsername(), vcdi.getPassword());

                        si.close();
                    }
                }
            }
        } catch (Throwable t) {
            // Remote (network) failures become VirtualCenterNetworkServiceException and everything
            // else VcloudDiscoveryServiceException. Both carry the vCenter being tried, which is
            // null if reading the stored list failed.
            if (t instanceof RemoteException) {
                throw new VirtualCenterNetworkServiceException(t, failedVcenterDi);
            }

            throw new VcloudDiscoveryServiceException(t, failedVcenterDi);
        }
    }

    /**
     * Turns a refresh failure into a single alarm, chosen by the first matching branch below, and
     * decides where it is shown. It also keeps the confirm-to-proceed flag and the contents of new
     * items consistent with that outcome.
     */
    private void handleFailure(VcloudDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable throwable) {

        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isWrongVersion = false;
        boolean isConfirmToProceed = false;

        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        VcloudDiscoveryItem existingDi = null;

        // A director version below or above the supported range does not end up as a plain error;
        // it asks the user to confirm instead.
        if (throwable instanceof BelowSupportedVcloudHostVersionException) {
            isConfirmToProceed = true;
        } else if (throwable instanceof AboveSupportedVcloudHostVersionException) {
            isConfirmToProceed = true;
        } else if (throwable instanceof DuplicateVcloudException) {
            isDuplicate = true;
            existingDi = ((DuplicateVcloudException) throwable).getExistingDi();
        }

        // Only an existing item can be "different"; checkUniqueness raises that exception only
        // when isNew is false.
        if (!isNew && (throwable instanceof DifferentVcloudException)) {
            isDifferent = true;
        }

        String typeName = getDiTypeName();

        boolean preserveTitle = false;

        AbstractEvent alarm;

        // Branch order decides the alarm. Any VcloudDiscoveryServiceException that gets past the
        // vCenter branches is reported as cannot-connect. The timeout, refused, auth and
        // permission branches are reached only by throwables not matched earlier.
        if (isDifferent) {
            alarm = new EventError63(di, typeName, Utils.getDescription(throwable));
        } else if (isWrongVersion) {
            alarm = new VcloudVersionNotSupportedAlarm(di, typeName);
        } else if (isConfirmToProceed) {
            alarm = new VcloudConfirmToProceedAlarm(di, typeName);
            preserveTitle = true;
        } else if (isDuplicate) {
            alarm = new EventError64(di, typeName, existingDi);
        } else if (VcloudUtils.isNotAuthorizedException(throwable)) {
            if (!(throwable instanceof HasVirtualCenterReference)) {
                // TODO what can go wrong here that we won't have VC info??
                throw new FeatureNotSupportedException("vCenter is not defined");
            }

            // The alarm names the vCenter by the short host name held in the exception, not the
            // director.
            alarm = new VcenterDiscoveryInvalidAuthAlarm(di, ((HasVirtualCenterReference) throwable).getVcenterDiscoveryItem().getShortHostName());
        } else if (throwable instanceof VirtualCenterNetworkServiceException) {
            alarm = new VcenterCannotConnectAlarm(di, ((HasVirtualCenterReference) throwable).getVcenterDiscoveryItem().getShortHostName());

        } else if (VcloudUtils.isConnectionException(throwable)
                || VcloudUtils.isServiceUnavailableException(throwable)
                || throwable instanceof VcloudDiscoveryServiceException
                ) {

            alarm = new VcloudCannotConnectAlarm(di, typeName);
        } else if (VcloudUtils.isConnectionTimeout(throwable)) {
            alarm = new VcloudConnectionTimeoutAlarm(di, typeName);
        } else if (VcloudUtils.isConnectionRefused(throwable)) {
            alarm = new VcloudConnectionRefusedAlarm(di, typeName);
        } else if (VcloudUtils.isAuthInvalidException(throwable)) {
            alarm = new VcloudDiscoveryInvalidAuthAlarm(di, typeName);
        } else if (VcloudUtils.isInsufficientPermissionsException(throwable)) {
            alarm = new VcloudNoPermissionAlarm(di, typeName);
        } else {
            alarm = new EventError63(di, typeName, Utils.getDescription(throwable));
        }

        try {
            // A confirm-to-proceed case is always attached to the item as an alert with its own
            // title, even when alarms are preferred. Other attached alerts get the add, edit or
            // refresh title.
            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = alarm.getTitle();

                if(!preserveTitle) {
                    title = Lang.get(isNew ? "vcloud.event.di.cannot.add.title"
                            : (hasChanges ? "vcloud.event.di.cannot.edit.title" : "vcloud.event.di.cannot.refresh.title"), typeName);
                }

                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }

            if (isConfirmToProceed) {
                // Leaves the flag set on the item; doRefresh clears it on the next run that gets
                // past authentication.
                vcloudDiscoveryItemService.setConfirmToProceed(di, true);
            }

            // For an item never discovered before, child contents stored during this failed
            // attempt are removed.
            if (isNew) {
                removeDiscoveryItemOperation.removeChildContents(di);
            }
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }

    /**
     * MATCH_FOUND passes. NOTHING_FOUND passes for a new item and throws DifferentVcloudException
     * for an existing one. DUPLICATE_FOUND throws DifferentVcloudException for an existing item,
     * and DuplicateVcloudException carrying the matching item for a new one. Any other result
     * throws FeatureNotSupportedException.
     */
    private UniquenessAssessmentResult checkUniqueness(VcloudDiscoveryItem di, boolean isNew) throws VcloudDirectorServiceException, DifferentVcloudException, DuplicateVcloudException {

        UniquenessAssessmentResult result = vcloudUniquenessDetector.isVcloudUnique(di);

        switch (result.getResult()) {
            case MATCH_FOUND:
                break;
            case NOTHING_FOUND:
                if (!isNew) throw new DifferentVcloudException();
                break;
            case DUPLICATE_FOUND:
                if (!isNew) throw new DifferentVcloudException();
                throw new DuplicateVcloudException(result.getExistingDi());
            default:
                throw new FeatureNotSupportedException();
        }

        return result;
    }

    /**
     * Reads the director's content, limited to enabled vCenters, and stores it through the
     * services in a fixed order. Each store receives the context, which already holds the entries
     * put by earlier steps, for example VDCs before vApps. Changing the order changes what a later
     * store can find there.
     */
    private void discoverVcloudContent(VcloudService vCloudService, DiscoveryContext context, Event event) throws Exception {

        VcloudDiscoveryItem di = context.getVcloudDiscoveryItem();
        alerter.l7info("vcloud.services.discovery.content.starts");

        Filter vCenterFilter = new Filter();
        List<VirtualCenter> virtualCenters = virtualCenterService.getWithDiscoveryItem(di);

        // Each enabled vCenter adds one OR condition on its vCloud UUID and is registered in the
        // context under that UUID. Disabled vCenters contribute no hosts, datastores or VDCs.
        for (VirtualCenter vc : virtualCenters) {
            if (vc.getEnabled()) {
                vCenterFilter.AddCondition(new Condition(VcloudDirectorConstants.FILTER_VC,
                        VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE, vc.getVcloudUuid(),
                        VcloudDirectorConstants.FILTER_CONDITION_OR));

                context.getVirtualCenters().put(vc.getVcloudUuid(), vc);
            }
        }


        Hosts vCenterHosts = vCloudService.getHosts(vCenterFilter);
        Datastores datastores = vCloudService.getDatastores(vCenterFilter);
        // Organizations are read without the vCenter filter, so all of them are stored.
        Organizations organizations = vCloudService.getOrganizations();
        VirtualDatacenters vDCs = vCloudService.getVirtualDatacenters(vCenterFilter);

        List<Filter> vdcFilterList = new ArrayList<>();

        Filter vdcFilter = new Filter();

        int totalVDCs = vDCs.getVdcRecords().size();

        // VDC UUIDs are batched into filters of at most MAX_PARAMS conditions. For example, with a
        // limit of 3, seven VDCs give filters of 3, 3 and 1. Six VDCs give 3 and 3, because the
        // last one fills a batch and no empty filter is added. With no VDCs the list stays empty,
        // no vApp query runs, and the vApp list is empty rather than null.
        for (int i = 0; i < totalVDCs; i++) {
            vdcFilter.AddCondition(new Condition(VcloudDirectorConstants.FILTER_VDC,
                    VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE,
                    VcloudUtils.getUuidFromDetailLink(vDCs.getVdcRecords().get(i).getLinkToDetails()),
                    VcloudDirectorConstants.FILTER_CONDITION_OR));

            if (vdcFilter.getConditions().size() == VcloudDirectorConstants.MAX_PARAMS) {
                vdcFilterList.add((vdcFilter));
                vdcFilter = new Filter();
            } else if (vdcFilter.getConditions().size() < VcloudDirectorConstants.MAX_PARAMS) {
                if (i == totalVDCs - 1) {
                    vdcFilterList.add((vdcFilter));
                }
            }
        }

        VApps vAppFinalList = new VApps();

        // One vApp query per batch; the results are concatenated into one list.
        for (Filter filter : vdcFilterList) {
            VApps vApps = vCloudService.getVApps(null, filter);
            vAppFinalList.getVAppRecords().addAll(vApps.getVAppRecords());
        }

        assertValidConfiguration(di, vCloudService, vCenterHosts, datastores, organizations, vDCs, vAppFinalList);

        // Total steps equal the sum of record counts, for example 2+3+1+2+4 = 12. Skipped records
        // and VMs do not advance a step, so progress can stop short of the total; doRefresh then
        // sets 100.
        event.startHierarchicalProgress(vCenterHosts.getHostRecords().size() +
                datastores.getDatastoreRecords().size() +
                organizations.getOrgRecords().size() +
                vDCs.getVdcRecords().size() +
                vAppFinalList.getVAppRecords().size());

        discoverDatastores(context, event, datastores);

        discoverVcenters(context, event, vCenterHosts);

        discoverOrganizations(context, event, organizations);

        discoverVirtualDatacenters(context, event, vDCs);

        discoverVapps(vCloudService, context, event, vAppFinalList);
    }

    /**
     * Stores each vApp and its VMs. A vApp whose details cannot be fetched is logged and skipped
     * without a progress step. Any other failure, such as reading VMs or storing, aborts the whole
     * loop as VcloudDiscoveryServiceException.
     */
    private void discoverVapps(final VcloudService vCloudService, final DiscoveryContext context, final Event event,
                               final VApps vApps) throws VcloudDiscoveryServiceException {
        try {
            for (VAppRecord rec : vApps.getVAppRecords()) {

                VAppDetails vAppDetails;

                try {
                    vAppDetails = vCloudService.getVAppDetails(rec);
                } catch (Throwable t) {
                    alerter.error(t);
                    alerter.l7warn("vcloud.services.discovery.cannot.get.vapp.details", rec.getName());
                    continue;
                }

                Vapp vapp = vappService.store(rec, vAppDetails, context);

                // A null result from the store means the vApp is not kept, so neither its VMs nor
                // a progress step follow.
                if (vapp == null) {
                    continue;
                }

                context.getVapps().put(vapp.getId().toString(), vapp);

                // store the vms of the vApp
                Vms vms = vCloudService.getVmsOfVApp(rec);

                if (vms != null) {
                    // VMs in the FAILED_TO_CREATE, UNRESOLVED or UNKNOWN status are not stored.
                    // Status is compared as the string form of each enum value.
                    for (VmRecord vm : vms.getVmRecords()) {

                        // we don't store vm with below status
                        if (vm.getStatus().equals(VcloudConstants.VAPP_VM_STATUS.FAILED_TO_CREATE.getValue().toString())
                                || vm.getStatus().equals(VcloudConstants.VAPP_VM_STATUS.UNRESOLVED.getValue().toString())
                                || vm.getStatus().equals(VcloudConstants.VAPP_VM_STATUS.UNKNOWN.getValue().toString())) {
                            continue;
                        }

                        VirtualMachine virtualMachine = virtualMachineService.store(vm, vapp);
                        // VMs are keyed by their managed object id, while vApps, VDCs and
                        // organizations are keyed by their stored id as a string.
                        context.getVirtualMachines().put(virtualMachine.getMorId(), virtualMachine);
                    }
                }

                alerter.updateProgressAndDescription(event.nextStep(), event.getProgress(), null);
                hypervisorDiscoveryService.setProgress(context.getVcloudDiscoveryItem(), event.getProgress());
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Stores each VDC not in ERROR status, adds it to the context and advances progress. A null
     * store result is skipped without a step.
     */
    private void discoverVirtualDatacenters(final DiscoveryContext context, final Event event, final VirtualDatacenters vDCs) throws VcloudDiscoveryServiceException {
        try {
            for (VdcRecord rec : vDCs.getVdcRecords()) {

                if (rec.getStatus().equalsIgnoreCase(ERROR_STATUS)) {
                    continue;
                }

                VirtualDatacenter virtualDatacenter = virtualDatacenterService.store(rec, context);

                if (virtualDatacenter == null) {
                    continue;
                }

                context.getVirtualDatacenters().put(virtualDatacenter.getId().toString(), virtualDatacenter);

                alerter.updateProgressAndDescription(event.nextStep(), event.getProgress(), null);
                hypervisorDiscoveryService.setProgress(context.getVcloudDiscoveryItem(), event.getProgress());
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Stores every organization record and advances one step per record; there is no skip path
     * here.
     */
    private void discoverOrganizations(final DiscoveryContext context,
                                       final Event event, final Organizations organizations) throws VcloudDiscoveryServiceException {
        try {
            for (OrgRecord rec : organizations.getOrgRecords()) {
                Organization organization = organizationService.store(rec, context);

                context.getOrganizations().put(organization.getId().toString(), organization);
                alerter.updateProgressAndDescription(event.nextStep(), event.getProgress(), null);
                hypervisorDiscoveryService.setProgress(context.getVcloudDiscoveryItem(), event.getProgress());
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Stores the host records read through the vCenter filter. Hosts are not added to the context;
     * only stored ones advance progress.
     */
    private void discoverVcenters(final DiscoveryContext context, final Event event, final Hosts vCenters) throws VcloudDiscoveryServiceException {
        try {
            for (HostRecord rec : vCenters.getHostRecords()) {

                Host host = hostService.store(rec, context);

                if (host == null) {
                    continue;
                }

                alerter.updateProgressAndDescription(event.nextStep(), event.getProgress(), null);
                hypervisorDiscoveryService.setProgress(context.getVcloudDiscoveryItem(), event.getProgress());
            }

        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Stores datastore records and advances progress only for those the service returns.
     */
    private void discoverDatastores(final DiscoveryContext context, final Event event, final Datastores datastores) throws VcloudDiscoveryServiceException {
        try {
            for (DatastoreRecord rec : datastores.getDatastoreRecords()) {
                Datastore datastore = datastoreService.store(rec, context);

                if(datastore == null)
                    continue;

                alerter.updateProgressAndDescription(event.nextStep(), event.getProgress(), null);
                hypervisorDiscoveryService.setProgress(context.getVcloudDiscoveryItem(), event.getProgress());
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Logs the count of each collection, with a null collection or null record list counted as 0.
     * The only rejection is a null vApp list.
     */
    private void assertValidConfiguration(final VcloudDiscoveryItem di, final VcloudService vCloudService,
                                          final Hosts vCenterHosts, final Datastores datastores,
                                          final Organizations organizations, final VirtualDatacenters vDCs,
                                          final VApps vApps)
            throws InsufficientPermissionsException, VcloudDiscoveryServiceException {

        alerter.l7info("vcloud.services.discovery.content.found",
                vCenterHosts == null || vCenterHosts.getHostRecords() == null ? 0 : vCenterHosts.getHostRecords().size(),
                datastores == null || datastores.getDatastoreRecords() == null ? 0 : datastores.getDatastoreRecords().size(),
                organizations == null || organizations.getOrgRecords() == null ? 0 : organizations.getOrgRecords().size(),
                vDCs == null || vDCs.getVdcRecords() == null ? 0 : vDCs.getVdcRecords().size(),
                vApps == null || vApps.getVAppRecords() == null ? 0 : vApps.getVAppRecords().size());

        if (vApps == null) {

            // With a valid token, a missing vApp list is reported as insufficient permissions;
            // without one, as a general discovery failure.
            if (vCloudService.hasAuthorizationToken()) {
                throw new InsufficientPermissionsException(
                        Lang.get("vcloud.services.discovery.content.no.vapps1"));
            } else {
                throw new VcloudDiscoveryServiceException(
                        Lang.get("vcloud.services.discovery.content.no.vapps2"));
            }
        }
    }

    /**
     * Logs the removal map before and after filtering, then removes the entries. Any failure is
     * only logged, so the refresh can still end in state OK.
     */
    private void removeInaccessibleItems(VcloudDiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {

        try {
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info("vcloud.services.discovery.removal.dump1",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info("vcloud.services.discovery.removal.dump2",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            removeNotFoundItemsOperation.run(plannedForRemoval);

        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
