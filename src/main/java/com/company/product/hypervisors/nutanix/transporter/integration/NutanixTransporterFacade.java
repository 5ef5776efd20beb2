/*
 * Exposes remote, permission-checked operations for Nutanix transporter hosts: deploying a new
 * transporter VM, adding an existing VM, updating a transporter, downloading its info package and
 * suggesting where to place one. The deploy, add and update methods copy fields from the incoming
 * TransporterHostDto and its nested deployment info into a request object and hand it to
 * NutanixTransporterService. Some of them then start an asynchronous discovery through
 * TransporterService, with alerts as the preferred error target. Placement detection chains three
 * discovery services, and the cluster picked first decides which storage container and network are
 * looked up. Failures are rethrown wrapped in NutanixTransporterManagementException.
 */
package com.company.product.hypervisors.nutanix.transporter.integration;

import com.company.product.api.hypervisors.nutanix.transporter.NutanixTransporterManagement;
import com.company.product.api.hypervisors.nutanix.transporter.NutanixTransporterManagementException;
import com.company.product.api.hypervisors.nutanix.transporter.dto.NutanixDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.transporter.dto.NutanixTransporterLocationDetectionResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterService;
import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered both as a Spring service and as the implementation behind the
 * NutanixTransporterManagement remoting API. It holds no state of its own beyond the injected
 * services.
 */
@Service
@RemotingApiAction(NutanixTransporterManagement.class)
public class NutanixTransporterFacade implements NutanixTransporterManagement {

	@Autowired
	private TransporterService          transporterService;

	@Autowired
	private ClusterService              clusterService;

	@Autowired
	private StorageContainerService     storageContainerService;

	@Autowired
	private NetworkService              networkService;

	@Autowired
	private NutanixTransporterService 	nutanixTransporterService;

	/**
	 * Used only by getTransporter to load a transporter host by id.
	 */
	@Autowired
	private GenericResolver             gr;


	/**
	 * Deploys a new transporter VM and always queues deploy-and-discover for it, returning the id
	 * of the host that the deploy call saved. The DTO must carry deployment info; if it does not,
	 * the first getter below throws a NullPointerException, which the catch wraps like any other
	 * failure.
	 */
	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_NUTANIX_TRANSPORTER")
	public Long deploy(TransporterHostDto dto)
			throws NutanixTransporterManagementException {
		try{
			NutanixDeploymentInfoDto deploymentInfoDto = dto.getNutanixDeploymentInfo();

			DeployNutanixTransporterRequest request = new DeployNutanixTransporterRequest()
					.setClusterId(deploymentInfoDto.getClusterId())
					.setStorageContainerId(deploymentInfoDto.getStorageContainerId())
					.setNetworkId(deploymentInfoDto.getNetworkId())
					.setIpConfigurationMode(DtoHelperService.convertTo(NutanixDeploymentInfo.IP_CONFIGURATION_MODE.class, deploymentInfoDto.getIpConfigurationMode()))
					.setIpAddress(deploymentInfoDto.getIpAddress())
					.setSubnetMask(deploymentInfoDto.getSubnetMask())
					.setDefaultGateway(deploymentInfoDto.getDefaultGateway())
					.setDnsConfigurationMode(DtoHelperService.convertTo(NutanixDeploymentInfo.DNS_CONFIGURATION_MODE.class, deploymentInfoDto.getDnsConfigurationMode()))
					.setPrimaryDns(deploymentInfoDto.getPrimaryDns())
					.setSecondaryDns(deploymentInfoDto.getSecondaryDns());

			// Common transporter settings are copied from the DTO, while the four trailing flags
			// are fixed to false whatever the DTO holds. The same block is repeated in add and
			// update, so a new common field has to be added in all three.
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
					.setLocal(false);

			// The response carries the saved TransporterHost, which both the discovery request and
			// the returned id depend on.
			EditTransporterResponse response = nutanixTransporterService.deploy(request);

			// The upgrade mode asks discovery to upgrade the transporter if it is found to be
			// outdated.
			DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
					.setTransporterHost(response.getTransporterHost())
					.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);

			// The discovery request is marked asynchronous and names alerts as its preferred error
			// target. Discovery problems are therefore meant to surface as alerts and not through
			// this method's return value.
			discoverRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

			transporterService.deployAndDiscover(discoverRequest);
			return response.getTransporterHost().getId();
		}
		catch (Throwable t){
			throw new NutanixTransporterManagementException(t);
		}
	}

	/**
	 * Registers an already existing VM by cluster, VM id and SSH credentials instead of deploying
	 * one. Discovery with key injection starts only when the saved host reports pending changes.
	 * Otherwise the id is returned without any discovery.
	 */
	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_NUTANIX_TRANSPORTER")
	public Long add(TransporterHostDto dto)
			throws NutanixTransporterManagementException {
		try{
			NutanixDeploymentInfoDto deploymentInfoDto = dto.getNutanixDeploymentInfo();
			AddNutanixTransporterRequest request = new AddNutanixTransporterRequest()
					.setClusterId(deploymentInfoDto.getClusterId())
					.setVmId(deploymentInfoDto.getVmId())
					.setUsername(deploymentInfoDto.getUsername())
					.setPassword(deploymentInfoDto.getPassword())
					.setSshPort(deploymentInfoDto.getSshPort());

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
					.setLocal(false);
			EditTransporterResponse response = nutanixTransporterService.add(request);
			StateInfo stateInfo = response.getTransporterHost().getStateInfo();
			if (stateInfo.getChangeStatus().hasChanges()) {
				DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
						.setTransporterHost(response.getTransporterHost())
						.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
				// Unlike deploy, this discovery is marked as initiated by the user.
				discoverRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT).setInitiator(AbstractRequest.INITIATOR.USER);
				transporterService.injectKeyAndDiscover(discoverRequest);
			}
			return response.getTransporterHost().getId();
		}
		catch (Throwable t){
			throw new NutanixTransporterManagementException(t);
		}
	}

	/**
	 * Updates an existing transporter and, when the DTO asks for a certificate change, first tries
	 * to read the transporter's current certificate fingerprint. Discovery follows only if the
	 * saved host reports changes.
	 */
	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_NUTANIX_TRANSPORTER")
	public Long update(TransporterHostDto dto)
			throws NutanixTransporterManagementException {
		try{
			UpdateNutanixTransporterRequest request = new UpdateNutanixTransporterRequest();
			NutanixDeploymentInfoDto deploymentInfoDto = dto.getNutanixDeploymentInfo();
			// A temporary TransporterHost is built from the DTO, with the master password placed
			// in its runtime info, purely so that the ping has something to contact. It is not
			// persisted here.
			if (dto.isChangeCertificate()) {
				PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
				RuntimeInfo ri = new RuntimeInfo().setPassword(dto.getMasterPassword());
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
				// The fingerprint is copied only when the ping reports no error and returns a
				// fingerprint. If the ping fails, the update still proceeds, with no fingerprint
				// on the request.
				if (pingTransporterResponse.getError() == null && pingTransporterResponse.getFingerprint() != null) {
					request.setFingerprint(pingTransporterResponse.getFingerprint());
				}
			}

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
					.setChangeCertificate(dto.isChangeCertificate())
					.setPreSharedKey(dto.getPreSharedKey())
					.setMasterPassword(dto.getMasterPassword());
			// SSH credentials come from the deployment info, so update also fails with a wrapped
			// NullPointerException when the DTO has none.
			request.setUsername(deploymentInfoDto.getUsername())
					.setPassword(deploymentInfoDto.getPassword())
					.setSshPort(deploymentInfoDto.getSshPort());

			EditTransporterResponse response =  nutanixTransporterService.update(request);
			StateInfo stateInfo = response.getTransporterHost().getStateInfo();
			if (stateInfo.getChangeStatus().hasChanges()) {
				DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
						.setTransporterHost(response.getTransporterHost())
						.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
				discoverRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT).setInitiator(AbstractRequest.INITIATOR.USER);
				// While creation is still pending, the key is injected before discovery, as in
				// add. An already created transporter is only rediscovered.
				if (stateInfo.getChangeStatus().createIsPending()) {
					transporterService.injectKeyAndDiscover(discoverRequest);
				} else {
					transporterService.discover(discoverRequest);
				}
			}
			return response.getTransporterHost().getId();
		}
		catch (Throwable t){
			throw new NutanixTransporterManagementException(t);
		}
	}

	/**
	 * Returns the info package file for the transporter with the given id.
	 */
	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_NUTANIX_TRANSPORTER")
	public File downloadInfoPackage(Long id) throws NutanixTransporterManagementException{
		// The id check sits outside the try, so whatever it throws propagates unwrapped. A missing
		// host is already wrapped inside getTransporter.
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		TransporterHost th = getTransporter(id);
		try {
			return nutanixTransporterService.getInfoPackage(th);
		} catch (Exception e) {
			throw new NutanixTransporterManagementException(e);
		}
	}

	/**
	 * Suggests a placement: the available cluster with the most RAM, the available storage
	 * container with the most free space on that cluster, and the first available network. With no
	 * available cluster it returns an empty DTO. The container and the network can each be null
	 * independently, for example a cluster with no free container still yields its id and a
	 * network id.
	 */
	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_NUTANIX_TRANSPORTER")
	public NutanixTransporterLocationDetectionResponseDto detectBestTransporterLocation()
			throws NutanixTransporterManagementException {
		try {
			NutanixCluster cluster = clusterService.getAvailableClusterWhichHasMostRam();
			if (cluster == null) {
				return new NutanixTransporterLocationDetectionResponseDto();
			}
			StorageContainer bestStorageContainerCandidate = storageContainerService.getAvailableStorageContainerWhichHasMostFreeSpace(cluster);
			// The network lookup takes the cluster's discovery item rather than the cluster
			// itself.
			Network bestNetworkCandidate = networkService.getFirstAvailableNetwork(cluster.getDiscoveryItem());
			return new NutanixTransporterLocationDetectionResponseDto(
					cluster.getId(),
					bestStorageContainerCandidate != null ? bestStorageContainerCandidate.getId() : null,
					bestNetworkCandidate != null ? bestNetworkCandidate.getId() : null);
		} catch (Exception e) {
			throw new NutanixTransporterManagementException(e);
		}
	}

	/**
	 * Loads a transporter host by id. A missing host fails the not-null assertion with the message
	 * key common.no.item, and that failure is wrapped like any lookup error.
	 */
	private TransporterHost getTransporter(Long id) throws NutanixTransporterManagementException{
		try {
			TransporterHost transporterHost = gr.get(TransporterHost.class, id);
			ValidationUtils.assertNotNull(transporterHost, "common.no.item");
			return transporterHost;
		}
		catch (Exception e) {
			throw new NutanixTransporterManagementException(e);
		}
	}




}
