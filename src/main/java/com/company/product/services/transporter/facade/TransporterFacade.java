/*
 * Exposes transporter management operations as remote API methods, each guarded by a permission
 * annotation, and wraps nearly every failure in TransporterManagementException. Read methods turn
 * the request filter into criteria, load TransporterHost entities and convert them to DTOs through
 * TransporterDtoHelperService. Write methods copy DTO fields into request objects for
 * TransporterService. When a transporter was added, changed, refreshed or accepted, they then
 * start a discovery request so its state is read again from the host. Active direct connect
 * operations first change the transporter's direct connect status through
 * ActiveDirectConnectService, then connect to it or discover it. Most id-based methods share the
 * private getTransporter lookup.
 */
package com.company.product.services.transporter.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.CapabilitiesCheckResponseDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.transporter.PingTransporterResponseDto;
import com.company.product.api.services.transporter.TransporterManagement;
import com.company.product.api.services.transporter.TransporterManagementException;
import com.company.product.api.services.transporter.dto.CheckTransporterPublicIpPortRequest;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.PackagesInformationDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.transporter.dto.TransporterHostShortDto;
import com.company.product.api.services.transporter.dto.TransporterPublicIpDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.CheckCapabilitiesResponse;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.transporterHost.model.TransporterHostFilter;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;
import com.nakivo.proxy.connection.AcceptResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade with transporters management API
 */
@Service
@RemotingApiAction(TransporterManagement.class)
public class TransporterFacade implements TransporterManagement {

    @Autowired
    private TransporterService transporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;
    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;
    @Autowired
    private ActiveDirectConnectService activeDirectConnectService;

    @Autowired
    protected LockService lockService;
    /**
     * Message given to the master password range check in connect and accept when the password is
     * outside the allowed range.
     */
    private static final String MSG_MASTER_PASSWORD_INVALID = "Master password is invalid";


    /**
     * Returns one page of transporters as short DTOs, using the generic resolver with criteria
     * converted from the request's DataFilter.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    public ListResponse<TransporterHostShortDto> list(ListRequest request) throws TransporterManagementException {
        try {
            // A null request or a request without a filter falls back to a filter sorted by
            // transporter name, so the criteria conversion always receives a filter.
            final DataFilter filter = request != null && request.getFilter() != null ?
                    request.getFilter() :
                    DataFilter.createSortedBy(TransporterHostFilter.NAME);

            // The total count comes from the query result, not from the size of the converted
            // page, so paging in the client sees the full number of matches.
            ListResult list = gr.getList(TransporterHost.class,
                    FilterUtils.convertCriteria(TransporterHostFilter.class, filter));
            // Only the current page's entities are converted to short DTOs.
            List<TransporterHostShortDto> dtoList = transporterDtoHelperService.toShortDto(list.getList());
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            // Any failure in filtering, querying or conversion reaches the caller as
            // TransporterManagementException.
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Same default-filter handling as list, but it loads through TransporterHostService.getNodes
     * and returns full DTOs instead of short ones.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    @Deprecated
    public ListResponse<TransporterHostDto> getTransporters(ListRequest request) throws TransporterManagementException {
        try {
            final DataFilter filter = request != null && request.getFilter() != null ?
                request.getFilter() :
                DataFilter.createSortedBy(TransporterHostFilter.NAME);

            // The converted TransporterHostFilter criteria decide which nodes come back and in
            // what order.
            ListResult list = transporterHostService.getNodes(
                FilterUtils.convertCriteria(TransporterHostFilter.class, filter));

            List<TransporterHostDto> dtoList = transporterDtoHelperService.toDto(list.getList());
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Loads every host whose isProxyTransporter attribute is true; the request argument is not
     * used for filtering or paging.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    public ListResponse<TransporterHostDto> getProxyTransporters(ListRequest request) throws TransporterManagementException {
        try {
            List<TransporterHost> list = gr.getMultipleByAttribute(TransporterHost.class, null,
                    "isProxyTransporter", true);
            // skip transporters whose active direct connect is still pending
            List<TransporterHost> nonPendingList = list.stream().filter(e -> e.getDirectConnectStatus() != TransporterHost.DIRECT_CONNECT_STATUS.PENDING).collect(Collectors.toList());
            // Only hosts whose direct connect status is not PENDING are converted to DTOs.
            final List<TransporterHostDto> dtoList = transporterDtoHelperService.toDto(nonPendingList);
            return new ListResponse<>(dtoList, list.size());
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Loads the transporter by id through getTransporter, which rejects a null id, and converts it
     * to a full DTO.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    public TransporterHostDto get(Long id) throws TransporterManagementException {
        try {
            TransporterHost th = getTransporter(id);
            return transporterDtoHelperService.toDto(th);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Records that the transporter was viewed; the service call does the work and any failure is
     * wrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    public void updateLastViewed(Long id) throws TransporterManagementException {
        try {
            transporterHostService.updateLastViewed(id);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Creates a transporter from the DTO and starts an asynchronous discovery of it, returning the
     * new host's id.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public Long add(TransporterHostDto dto) throws TransporterManagementException {
        try {
            // Prevent-modification, monitor-address-changes, firewalled and local are always set
            // to false here, whatever the DTO holds; every other field is copied from the DTO.
            final AddTransporterRequest request = new AddTransporterRequest()
                    .setId(dto.getId())
                    .setLoggingLevel(DtoHelperService.convertTo(
                            TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
                    .setDisableDebugLoggingDateStartTime(dto.getDisableDebugLoggingDateStartTime())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setPublicIp(dto.getPublicIp())
                    .setPublicPort(dto.getPublicPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
                    .setPreventModification(false)
                    .setMonitorAddressChanges(false)
                    .setFirewalled(false)
                    .setLocal(false)
                    .setProxyTransporter(dto.isProxyTransporter());
            // The pre-shared key and master password are passed only together and only when the
            // key is non-empty; a null or empty key leaves both unset on the request.
            if (!StringUtils.isEmpty(dto.getPreSharedKey())) {
                request.setPreSharedKey(dto.getPreSharedKey());
                request.setMasterPassword(dto.getMasterPassword());
            }

            // The response carries the stored host, which the discovery below needs.
            final EditTransporterResponse response = transporterService.add(request);

            // after adding transporter, system should discover it and update packages if necessary
            final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost(response.getTransporterHost())
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
            // Discovery runs asynchronously, so add returns before it finishes; its errors are
            // sent to the alarm target and the user is recorded as initiator.
            discoverRequest.setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            // The key flag on the discovery request is set only when the pre-shared key setting is
            // on; otherwise the request keeps its own default.
            boolean presharedKeySettingEnabled = transporterService.isPresharedKeyEnabled();
            if (presharedKeySettingEnabled) {
             discoverRequest.setUseKeyForTransporter(presharedKeySettingEnabled);
            }
            transporterService.discover(discoverRequest);
            // The id is read from the stored host in the add response, not from the DTO.
            return response.getTransporterHost().getId();
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions reach the caller wrapped in
            // TransporterManagementException.
            throw new TransporterManagementException(t);
        }
    }
    /**
     * Updates an existing transporter after the security check bean's canSave allows it,
     * optionally pinging to get a new fingerprint, then discovers it or refreshes tenant copies.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canSave(authentication, #dto)")
    public Long update(TransporterHostDto dto) throws TransporterManagementException {

        try {
            // Loads the stored state first; its host, protection flag and direct connect mode are
            // compared with or used alongside the DTO below.
            final TransporterHost transporterHost = getTransporter(dto.getId());
            TransporterHost proxyTransporterHost = null;
            if (Objects.nonNull(transporterHost)) {
                // A proxy transporter recorded in the stored host's deployment info is passed to
                // both the ping and the update request.
                proxyTransporterHost = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
            }
            // host of a modification-protected transporter cannot be changed
            boolean preventModification = transporterHost.getPreventModification();
            if (preventModification && !dto.getHost().equals(transporterHost.getHost())) {
                throw new TransporterManagementException(Lang.get("common.prevent.modification"));
            }

            // Created before the ping so that a fingerprint and uuid from the ping can be placed
            // on it.
            UpdateTransporterRequest request = new UpdateTransporterRequest();
            // The ping runs only when a certificate change is requested or the DTO has no
            // fingerprint; otherwise the update goes ahead without contacting the host first.
            if(dto.isChangeCertificate() || Objects.isNull(dto.getFingerprint())){
                PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
                // The master password from the DTO travels to the ping through the runtime info of
                // the in-memory host.
                RuntimeInfo ri = new RuntimeInfo()
                        .setPassword(dto.getMasterPassword());
                // This TransporterHost is built only as the ping target from the DTO's values and
                // is not saved here.
                TransporterHost th = new TransporterHost()
                        .setId(dto.getId())
                        .setName(dto.getName())
                        // active direct connect transporters are pinged at the host resolved from the direct connect
                        .setHost(transporterHost.isActiveDirectConnect() ? transporterHost.getHostBaseOnActiveDirectConnect() : dto.getHost())
                        .setPort(dto.getPort())
                        .setPublicIp(dto.getPublicIp())
                        .setPublicPort(dto.getPublicPort())
                        .setDataPortRangeStart(dto.getDataPortRangeStart())
                        .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                        .setLoadFactor(dto.getLoadFactor())
                        .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                        .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                        .setRuntimeInfo(ri);
                pingTransporterRequest.setTransporterHost(th);
                pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
                // The ping is given both the target host and the proxy transporter, if any.
                PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
                // Fingerprint and uuid are copied only when the ping reports no error and returned
                // a fingerprint; a failed ping leaves them unset and the update still runs.
                if (pingTransporterResponse.getError() == null && pingTransporterResponse.getFingerprint() != null){
                    request.setFingerprint(pingTransporterResponse.getFingerprint()).setUuid(pingTransporterResponse.getUuid());
                }
            }
            boolean hasHostAddressChanged = !transporterHost.getHost().equals(dto.getHost());
            request.setId(dto.getId())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setPublicIp(dto.getPublicIp())
                    .setPublicPort(dto.getPublicPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
                    .setMonitorAddressChanges(hasHostAddressChanged ? Boolean.valueOf(false) : null)
                    .setProxyTransporter(dto.isProxyTransporter())
                    .setChangeCertificate(dto.isChangeCertificate())
                    .setPreSharedKey(dto.getPreSharedKey())
                    .setMasterPassword(dto.getMasterPassword())
                    .setProxyTransporterHost(proxyTransporterHost)
                    .setCredentialVid(dto.getCredentialVid())
                    .setAllowVmwarevSphereCapability(dto.getAllowVmwarevSphereCapability())
                    .setAllowRepositoryManagementCapability(dto.getAllowRepositoryManagementCapability());

            // The response's stored host is the source for the change status and the returned id.
            final EditTransporterResponse response = transporterService.update(request);

            // The state info's change status decides below whether a discovery is needed.
            final StateInfo stateInfo = response.getTransporterHost().getStateInfo();

            // discover if something changed
            if (stateInfo.getChangeStatus().hasChanges()) {
                // Unlike add, this discovery uses upgrade mode NONE, so an update by itself does
                // not trigger package upgrades; errors go to the alert target.
                final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(response.getTransporterHost())
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
                discoverRequest.setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                // The key flag is set to the current pre-shared key setting, true or false.
                discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());

                // Runs asynchronously, so update returns before discovery completes.
                transporterService.discover(discoverRequest);
            } else if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                // without a discovery, update the transporter at all tenants directly
                tenantTransporterDiscoverService.doUpdateLocalTransporters(response.getTransporterHost(), false);
            }
            // The returned id is the stored host's id from the update response.
            return response.getTransporterHost().getId();
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Validates the id and then asks the service to roll back the loaded transporter.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void rollback(Long id) throws TransporterManagementException {
        // The id check runs before any lookup, so an invalid id fails with the given message key
        // without a database read.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        // Loaded outside the try block; getTransporter already throws
        // TransporterManagementException, so no further wrapping is needed.
        final TransporterHost transporterHost = getTransporter(id);

        try {
            transporterService.rollback(transporterHost);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Needs only the view permission, yet starts an asynchronous discovery of one transporter that
     * may upgrade outdated packages.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    public void refresh(Long id) throws TransporterManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TransporterHost instance = getTransporter(id);
        try {
            final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost(instance)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
            // With skip-on-lock-fail set, the discovery is skipped if its lock cannot be taken,
            // instead of failing.
            discoverRequest.setAsync(true)
                    .setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
            // Pre-shared key use and accepting any certificate both follow the current service
            // settings.
            discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());

            TransporterHost proxyTransporterHost = null;
            // A proxy transporter is looked up only when the host has a VM vid and that VM
            // implements ProxyTransporterAware; otherwise the proxy stays null.
            if (Objects.nonNull(instance.getVmVid())) {
                // The existing inventory item is cast to VirtualMachine, so an item of another
                // type fails here and is wrapped by the catch below.
                final VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.getExisting(gr, instance.getVmVid());
                if (sourceVm instanceof ProxyTransporterAware) {
                    proxyTransporterHost = ((ProxyTransporterAware) sourceVm).getProxyTransporterFromVm(gr);
                }
            }
            discoverRequest.setProxyTransporterHost(proxyTransporterHost);

            // Returns once the asynchronous discovery has been started.
            transporterService.discover(discoverRequest);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Starts discovery of all transporters using the request built by
     * DiscoverAllTransporterRequest.buildAsyncIgnoreLocks, with the same key and certificate
     * settings as refresh.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    public void refreshAll() throws TransporterManagementException {
        try {
            final DiscoverAllTransporterRequest request = DiscoverAllTransporterRequest.buildAsyncIgnoreLocks();
            // The user is recorded as initiator, as in the single-transporter refresh.
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            request.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
            request.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());
            transporterService.discoverAll(request);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Read-only check that reports what would block removing the transporter.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemove(Long id) throws TransporterManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TransporterHost instance = getTransporter(id);
        try {
            // The service returns blocking items and the job that owns the transporter, if any.
            OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(instance));
            // Both values are turned into the DTO the client uses to show why removal is blocked.
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Removes a transporter asynchronously after the security check bean's canRemove allows it,
     * optionally destroying it when destroy is true.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canRemove(authentication, #id)")
    public void remove(Long id, Boolean destroy) throws TransporterManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        // destroy must be given explicitly; a null value fails validation instead of being read as
        // false.
        ValidationUtils.assertNotNull(destroy, "common.error.empty.value", "destroy");
        TransporterHost instance = getTransporter(id);
        // A lookup that returns null ends the call quietly, so removing a transporter that is
        // already gone does nothing.
        if (instance == null) {
            return;
        }
        // Modification-protected transporters cannot be removed; the message comes from the
        // localized resource key.
        if (instance.getPreventModification()) {
            throw new TransporterManagementException(Lang.get("common.prevent.modification"));
        }
        try {
            final RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(instance).setDestroy(destroy);
            // Asynchronous, so the method returns before removal completes.
            request.setAsync(true);
            transporterService.remove(request);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Converts the package storage information into the API DTO.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public PackagesInformationDto getPackagesInformation() throws TransporterManagementException {
        try {
            PackagesInformationResponse response = packageStorageService.getPackagesInformation();
            Map<String, PackagesInformationDto.FileInfo> packageNameToInfo = new HashMap<>();
            // Each package entry is copied into a DTO FileInfo with only its version and size; an
            // empty map gives an empty DTO map.
            for (String key : response.getPackageNameToInfo().keySet()) {
                PackagesInformationResponse.FileInfo value = response.getPackageNameToInfo().get(key);
                packageNameToInfo.put(
                        key,
                        new PackagesInformationDto.FileInfo(
                                value.getVersion(),
                                value.getSize()
                        )
                );
            }
            // The base path and the id-to-name map are passed through without conversion.
            return new PackagesInformationDto(
                    response.getPackageBasePath(),
                    packageNameToInfo,
                    response.getPackageIdToName()
            );
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Tests a connection to the transporter described by the DTO, using an optional master
     * password.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public PingTransporterResponseDto connect(TransporterHostDto dto) throws TransporterManagementException {
        String masterPassword = dto.getMasterPassword();
        // A non-empty master password must pass assertInRange with bounds 5 and 50; an empty one
        // is turned into null, so the service gets null, never an empty string.
        if(!StringUtils.isEmpty(masterPassword)) {
            ValidationUtils.assertInRange(masterPassword, 5, 50, MSG_MASTER_PASSWORD_INVALID);
        } else {
            masterPassword = null;
        }
        try {
            // The service builds the ping response; any Throwable is wrapped.
            return transporterService.connect(dto, masterPassword);
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Reports why the transporter's repository and VMware vSphere capabilities are still in use.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public CapabilitiesCheckResponseDto checkCapabilitiesInUse(Long id) throws TransporterManagementException {
        try {
            TransporterHost transporterHost = getTransporter(id);

            CheckCapabilitiesResponse response = transporterService.checkCapabilitiesInUse(transporterHost);
            // Only the two reason fields of the service response are copied to the DTO.
            return new CapabilitiesCheckResponseDto()
                    .setRepositoryReason(response.getRepositoryReason())
                    .setVmwareVsphereSupportReason(response.getVmwareVsphereSupportReason());
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Asks the service whether an active direct connect port already exists; no try block, so
     * service exceptions are not wrapped here.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    public boolean isExistActiveDirectConnectPort(Long port) throws TransporterManagementException {
        return transporterService.checksExistActiveDirectConnectPort(port);
    }
    
    /**
     * Accepts a pending active direct connect transporter and then connects to it; it requires the
     * licensed property named in the annotation to be true.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public PingTransporterResponseDto accept(TransporterHostDto dto) throws TransporterManagementException {
        // Same master password rule as connect: checked against 5 and 50 when non-empty, otherwise
        // null.
        String masterPassword = dto.getMasterPassword();
        if(!StringUtils.isEmpty(masterPassword)) {
            ValidationUtils.assertInRange(masterPassword, 5, 50, MSG_MASTER_PASSWORD_INVALID);
        } else {
            masterPassword = null;
        }
        try {
            AcceptResult acceptAction = activeDirectConnectService.accept(dto.getId(), masterPassword);
            // A refused accept returns an unavailable response with the DTO's host and the
            // reason's text, and no connection is attempted.
            if (!acceptAction.isAccepted()) {
                return new PingTransporterResponseDto()
                    .setAvailable(false)
                    .setHost(dto.getHost())
                    .setCertificateDetailDto(null)
                    .setError(acceptAction.getReason().toString());
            } else {
                // After acceptance the stored host is read again, and its internal IP replaces the
                // DTO's host before connecting.
                TransporterHost th = gr.get(TransporterHost.class, dto.getId());
                dto.setHost(th.getInternalIp());
                // The caller's DTO is changed in place to the ACTIVE direct connect type, so
                // connect treats it as an active direct connect transporter.
                dto.setDirectConnectType(TransporterHostDto.DIRECT_CONNECT_TYPE.ACTIVE);
                return transporterService.connect(dto, masterPassword);
            }
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Rejects an active direct connect transporter after the canRemove security check;
     * modification-protected transporters are refused.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canRemove(authentication, #id)")
    public void reject(Long id) throws TransporterManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TransporterHost instance = getTransporter(id);
        if (instance.getPreventModification()) {
            throw new TransporterManagementException(Lang.get("common.prevent.modification"));
        }
        try {
            // The rejection itself is done by ActiveDirectConnectService on the loaded host.
            activeDirectConnectService.reject(instance);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Returns an active direct connect transporter's status to PENDING after the canRemove
     * security check.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canRemove(authentication, #id)")
    public void rejectCertificate(Long id) throws TransporterManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TransporterHost th = getTransporter(id);
        if (th.getPreventModification()) {
            throw new TransporterManagementException(Lang.get("common.prevent.modification"));
        }
        try {
            // Once PENDING, the transporter is left out of getProxyTransporters results.
            activeDirectConnectService.update(id, TransporterHost.DIRECT_CONNECT_STATUS.PENDING);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Marks an active direct connect transporter ACCEPTED and discovers it at once, upgrading
     * outdated packages.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public void acceptCertificate(Long id) throws TransporterManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TransporterHost th = getTransporter(id);
        if (th.getPreventModification()) {
            throw new TransporterManagementException(Lang.get("common.prevent.modification"));
        }
        try {
            // The status update returns the updated host, which replaces the copy loaded for the
            // protection check.
            th = activeDirectConnectService.update(id, TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED);
            final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                .setTransporterHost(th)
                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
            // Unlike the other discoveries here, this one is synchronous, so the call waits for
            // discovery to finish before returning.
            discoverRequest.setAsync(false)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);
            // The accepted host itself is passed as the proxy transporter host of its own
            // discovery.
            discoverRequest.setProxyTransporterHost(th);
            transporterService.discover(discoverRequest);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Checks the public IP and port of a transporter for a tenant and returns the entries found
     * invalid.
     */
    @Override
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Transactional(readOnly = true)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public ListResponse<InvalidTransporterPublicIpDto> checkValidPublicIpPort(CheckTransporterPublicIpPortRequest request) throws TransporterManagementException {
        try {
            // Only the first entry of the request list is used; an empty list fails with an index
            // error that the catch wraps.
            final TransporterPublicIpDto publicIpDto = request.getTransporterPublicIpDtos().get(0);
            List<TransporterHostDto> transporterHostDtos = new ArrayList<>();
            // A DTO holding only vid, public IP and public port is enough for the service check.
            transporterHostDtos.add(new TransporterHostDto()
                    .setVid(publicIpDto.getVid())
                    .setPublicIp(publicIpDto.getPublicIp())
                    .setPublicPort(publicIpDto.getPublicPort()));
            // The tenant's numeric id is taken from its vid before the service call.
            List<InvalidTransporterPublicIpDto> dtos = transporterService.checkValidPublicIpPort(InventoryTypeService.getIdFromVid(request.getTenantVid()), transporterHostDtos);

            return new ListResponse<>(dtos);
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * Shared by-id lookup: rejects a null id and returns the resolver's result as is, which remove
     * treats as absent when null.
     */
    private TransporterHost getTransporter(Long id) throws TransporterManagementException {
        try {
            // Runs inside the try, so a null id also surfaces as TransporterManagementException.
            ValidationUtils.assertNotNull(id, "common.error.empty.value");
            TransporterHost transporterHost;
            transporterHost = gr.get(TransporterHost.class, id);
            return transporterHost;
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }
}
