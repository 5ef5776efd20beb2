/*
 * Exposes VMware transporter management over the remoting API, where every public action needs the
 * manage permission and is allowed for the master tenant. Deploy, add and update copy the incoming
 * DTO into a typed request and pass it to the VMware transporter service. Each then starts an
 * asynchronous discovery on the generic transporter service with the returned host, asking that
 * outdated transporters be upgraded and that errors be reported as alerts. Location detection
 * picks an ESX host, then chooses a datastore and a network inside a read closure on the resolver.
 * Failures inside the try blocks are rethrown wrapped in VmwareTransporterManagementException.
 */
package com.company.product.hypervisors.vmware.transporter.facade;

import com.company.product.api.hypervisors.vmware.transporter.VmwareTransporterManagement;
import com.company.product.api.hypervisors.vmware.transporter.VmwareTransporterManagementException;
import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareDeploymentInfoDto;
import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareTransporterLocationDetectionResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.call.AddVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.UpdateVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Stateless facade; all state lives in the injected services, so concurrent remote calls share
 * only those beans.
 */
@Service
@RemotingApiAction(VmwareTransporterManagement.class)
public class VmwareTransporterFacade implements VmwareTransporterManagement {

	/**
	 * Runs ping and the three discovery variants after the VMware-specific step has produced a
	 * host.
	 */
	@Autowired
	private TransporterService transporterService;

	/**
	 * Does the VMware-specific work of deploying, adding, updating and building info packages.
	 */
	@Autowired
	private VmwareTransporterService vmwareTransporterService;

	/**
	 * Loads hosts by id and runs the read closure used by location detection.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	private EsxHostService esxHostService;

	/**
	 * Used only by update, and only when nothing changed and this is the master tenant in
	 * multitenancy mode.
	 */
	@Autowired
	private TenantTransporterDiscoverService tenantTransporterDiscoverService;

	/**
	 * Returns the id from the service response, not from the DTO, so a new host's id is known only
	 * after the service call. A null VMware deployment info causes a NullPointerException that the
	 * catch wraps.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_VMWARE_TRANSPORTER")
	public Long deploy(TransporterHostDto dto) throws VmwareTransporterManagementException {
		try {

			final VmwareDeploymentInfoDto deploymentInfoDto = dto.getVmwareDeploymentInfo();

			// Placement and network settings come from the nested deployment info; the IP and DNS
			// mode values are converted to the request's enum types through DtoHelperService.
			DeployVmwareTransporterRequest request = new DeployVmwareTransporterRequest()
					.setClusterId(deploymentInfoDto.getClusterId())
					.setEsxHostId(deploymentInfoDto.getEsxHostId())
					.setDatastoreId(deploymentInfoDto.getDatastoreId())
					.setNetworkId(deploymentInfoDto.getNetworkId())
					.setIpConfigurationMode(DtoHelperService.convertTo(VmwareDeploymentInfo.IP_CONFIGURATION_MODE.class, deploymentInfoDto.getIpConfigurationMode()))
					.setIpAddress(deploymentInfoDto.getIpAddress())
					.setSubnetMask(deploymentInfoDto.getSubnetMask())
					.setDefaultGateway(deploymentInfoDto.getDefaultGateway())
					.setDnsConfigurationMode(DtoHelperService.convertTo(VmwareDeploymentInfo.DNS_CONFIGURATION_MODE.class, deploymentInfoDto.getDnsConfigurationMode()))
					.setPrimaryDns(deploymentInfoDto.getPrimaryDns())
					.setSecondaryDns(deploymentInfoDto.getSecondaryDns());

			// The four flags preventModification, monitorAddressChanges, firewalled and local are
			// forced to false whatever the DTO holds.
			request.setId(dto.getId())
					.setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
					.setName(dto.getName())
					.setDescription(dto.getDescription())
					.setPort(dto.getPort())
					.setDataPortRangeStart(dto.getDataPortRangeStart())
					.setDataPortRangeEnd(dto.getDataPortRangeEnd())
					.setLoadFactor(dto.getLoadFactor())
					.setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
					.setPreventModification(false)
					.setMonitorAddressChanges(false)
					.setFirewalled(false)
					.setLocal(false)
					.setProxyTransporter(dto.isProxyTransporter())
					.setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
					.setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone());

			EditTransporterResponse response = vmwareTransporterService.deploy(request);

			// Discovery is built from the persisted host in the response, so it sees whatever the
			// service filled in.
			DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
					.setTransporterHost(response.getTransporterHost())
					.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
			// Because the request is async, the id is returned before discovery finishes, and
			// discovery errors go to alerts rather than to this caller. Unlike add and update, no
			// initiator is set here.
			discoverRequest.setAsync(true)
					.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
			transporterService.deployAndDiscover(discoverRequest);

			return response.getTransporterHost().getId();
		} catch (Throwable t) {
			throw new VmwareTransporterManagementException(t);
		}
	}

	/**
	 * Registers an existing VM: the deployment info supplies a VM id and SSH credentials instead
	 * of datastore, network and IP settings.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_VMWARE_TRANSPORTER")
	public Long add(TransporterHostDto dto) throws VmwareTransporterManagementException {
		try {
			final VmwareDeploymentInfoDto deploymentInfoDto = dto.getVmwareDeploymentInfo();

			AddVmwareTransporterRequest request = new AddVmwareTransporterRequest()
					.setClusterId(deploymentInfoDto.getClusterId())
					.setEsxHostId(deploymentInfoDto.getEsxHostId())
					.setVmId(deploymentInfoDto.getVmId())
					.setUsername(deploymentInfoDto.getUsername())
					.setPassword(deploymentInfoDto.getPassword())
					.setSshPort(deploymentInfoDto.getSshPort());

			// The same general fields as deploy, with the four flags again forced to false; no
			// host address is set here.
			request.setId(dto.getId())
					.setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
					.setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
					.setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
					.setName(dto.getName())
					.setDescription(dto.getDescription())
					.setPort(dto.getPort())
					.setDataPortRangeStart(dto.getDataPortRangeStart())
					.setDataPortRangeEnd(dto.getDataPortRangeEnd())
					.setLoadFactor(dto.getLoadFactor())
					.setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
					.setPreventModification(false)
					.setMonitorAddressChanges(false)
					.setFirewalled(false)
					.setLocal(false)
					.setProxyTransporter(dto.isProxyTransporter());

			EditTransporterResponse response = vmwareTransporterService.add(request);

			DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
					.setTransporterHost(response.getTransporterHost())
					.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
			discoverRequest.setAsync(true)
					.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
					.setInitiator(AbstractRequest.INITIATOR.USER);
			// Passed to injectKeyAndDiscover rather than deployAndDiscover, with the initiator
			// marked as USER.
			transporterService.injectKeyAndDiscover(discoverRequest);

			return response.getTransporterHost().getId();
		} catch (Throwable t) {
			throw new VmwareTransporterManagementException(t);
		}
	}

	/**
	 * Update sends the edited host to the service, then picks a follow-up step from the change
	 * status of the returned host.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_VMWARE_TRANSPORTER")
	public Long update(TransporterHostDto dto) throws VmwareTransporterManagementException {

		try {

			UpdateVmwareTransporterRequest request = new UpdateVmwareTransporterRequest();

			// Only on a certificate change is the transporter pinged, using the master password,
			// to read its current fingerprint. If the ping reports an error or returns no
			// fingerprint, the request goes out without one and the update still proceeds.
			if (dto.isChangeCertificate()) {
				PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
				RuntimeInfo ri = new RuntimeInfo()
						.setPassword(dto.getMasterPassword());
				// A transient host built from DTO values, not one loaded from storage, so the ping
				// targets the address and port being submitted.
				TransporterHost th = new TransporterHost()
						.setId(dto.getId())
						.setName(dto.getName())
						.setHost(dto.getHost())
						.setPort(dto.getPort())
						.setDataPortRangeStart(dto.getDataPortRangeStart())
						.setDataPortRangeEnd(dto.getDataPortRangeEnd())
						.setLoadFactor(dto.getLoadFactor())
						.setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
						.setRuntimeInfo(ri);
				pingTransporterRequest.setTransporterHost(th);
				PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
				if (pingTransporterResponse.getError() == null && pingTransporterResponse.getFingerprint() != null) {
					request.setFingerprint(pingTransporterResponse.getFingerprint());
				}
			}

			// Unlike deploy and add, this sets the host address, the certificate flag, the
			// pre-shared key and the master password.
			request.setId(dto.getId())
					.setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
					.setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
					.setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
					.setName(dto.getName())
					.setDescription(dto.getDescription())
					.setHost(dto.getHost())
					.setPort(dto.getPort())
					.setDataPortRangeStart(dto.getDataPortRangeStart())
					.setDataPortRangeEnd(dto.getDataPortRangeEnd())
					.setLoadFactor(dto.getLoadFactor())
					.setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
					.setPreventModification(false)
					.setMonitorAddressChanges(false)
					.setFirewalled(false)
					.setLocal(false)
					.setProxyTransporter(dto.isProxyTransporter())
					.setChangeCertificate(dto.isChangeCertificate())
					.setPreSharedKey(dto.getPreSharedKey())
					.setMasterPassword(dto.getMasterPassword());

			// Requires non-null VMware deployment info; a null value throws inside the try and is
			// wrapped.
			request.setUsername(dto.getVmwareDeploymentInfo().getUsername())
					.setPassword(dto.getVmwareDeploymentInfo().getPassword())
					.setSshPort(dto.getVmwareDeploymentInfo().getSshPort());

			EditTransporterResponse response = vmwareTransporterService.update(request);

			// Assumes the returned host always carries state info with a change status.
			StateInfo stateInfo = response.getTransporterHost().getStateInfo();
			// Discovery runs only when the update left pending changes. A pending create uses
			// injectKeyAndDiscover, while any other change uses plain discover.
			if (stateInfo.getChangeStatus().hasChanges()) {
				DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
						.setTransporterHost(response.getTransporterHost())
						.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
				discoverRequest.setAsync(true)
						.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
						.setInitiator(AbstractRequest.INITIATOR.USER);
				if (stateInfo.getChangeStatus().createIsPending()) {
					transporterService.injectKeyAndDiscover(discoverRequest);
				} else {
					transporterService.discover(discoverRequest);
				}
			} else if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
				tenantTransporterDiscoverService.doUpdateLocalTransporters(response.getTransporterHost(), false);
			}
			return response.getTransporterHost().getId();
		} catch (Throwable t) {
			throw new VmwareTransporterManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_VMWARE_TRANSPORTER")
	public File downloadInfoPackage(Long id) throws VmwareTransporterManagementException {
		// Validation and loading happen outside the try. An invalid id fails with whatever
		// assertValidId throws, unwrapped, while getTransporter wraps its own failures.
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		final TransporterHost th = getTransporter(id);
		try {
			return vmwareTransporterService.getInfoPackage(th);
		} catch (Exception e) {
			throw new VmwareTransporterManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_VMWARE_TRANSPORTER")
	public VmwareTransporterLocationDetectionResponseDto detectBestTransporterLocation() throws VmwareTransporterManagementException {
		try {
			final EsxHost esxHost = esxHostService.getAvailableEsxHostWhichHasMostRamAndExistNetworkAndDatastore();
			if (esxHost != null) {
				// The detected host is reattached inside the read closure, and only the reattached
				// copy's datastore and network lists are read.
				return (VmwareTransporterLocationDetectionResponseDto) gr.readAndReturn(new ExecuteAndReturnClosure() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() throws Exception {
						final EsxHost esxHostLocal = gr.reattach(esxHost);
						final List<Datastore> datastores = esxHostLocal.getDatastores();
						final List<Network> networks = esxHostLocal.getNetworks();

						Datastore bestDatastoreCandidate = null;
						// Keeps the accessible datastore with the most free space, and a tie keeps
						// the earlier one. With free spaces 50, 80 and 80, the first 80 wins
						// because the strict greater-than rejects the second.
						for (Datastore datastore : datastores) {
							if (datastore.isAccessible() && (bestDatastoreCandidate == null || datastore.getFreeSpace() > bestDatastoreCandidate.getFreeSpace())) {
								bestDatastoreCandidate = datastore;
							}
						}

						Network bestNetworkCandidate = null;
						// No ranking is done for networks: the first accessible one in list order
						// that is not an uplink port group is taken.
						for (Network network : networks) {
							if (network.isAccessible() && !network.getNetworkType().equals(Network.NETWORK_TYPE.PORTGROUP_UPLINK)) {
								bestNetworkCandidate = network;
								break;
							}
						}

						// The host id comes from the original detached host; a missing candidate
						// yields a null id rather than an error.
						return (T) new VmwareTransporterLocationDetectionResponseDto(
								esxHost.getId(),
								bestDatastoreCandidate != null ? bestDatastoreCandidate.getId() : null,
								bestNetworkCandidate != null ? bestNetworkCandidate.getId() : null);
					}

				});
			} else {
				return new VmwareTransporterLocationDetectionResponseDto();
			}
		} catch (Exception e) {
			throw new VmwareTransporterManagementException(e);
		}
	}

	/**
	 * Loads a host by id. A missing row fails assertNotNull with the common no-item key, and that
	 * failure is also caught and wrapped.
	 */
	private TransporterHost getTransporter(Long id) throws VmwareTransporterManagementException {
		try {
			final TransporterHost transporterHost = gr.get(TransporterHost.class, id);
			ValidationUtils.assertNotNull(transporterHost, "common.no.item");
			return transporterHost;
		} catch (Exception e) {
			throw new VmwareTransporterManagementException(e);
		}
	}
}
