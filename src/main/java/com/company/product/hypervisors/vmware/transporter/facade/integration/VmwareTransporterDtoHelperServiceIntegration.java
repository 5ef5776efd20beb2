/*
 * Builds the transporter host DTO with VMware placement details for the abstract transporter DTO
 * integration, which calls createAndFillConcreteInfo. The deployment part is attached for every
 * host type, and the I/O filter daemon part only for daemon hosts. When the stored source info is
 * missing, the matching part stays empty rather than null. Deployment fields fall back to values
 * read from the deployed VM. Daemon fields come from inventory objects reattached through gr, and
 * a daemon host with no stored cluster may take its cluster from a read closure.
 */
package com.company.product.hypervisors.vmware.transporter.facade.integration;

import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareDeploymentInfoDto;
import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareIoFilterDaemonInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {

	/**
	 * Used only to report a failed cluster lookup, and that failure does not abort building the
	 * DTO.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Override
	protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th)
			throws Exception {

		TransporterHostDto dto = new TransporterHostDto();

		// The deployment DTO is created and set for every host type, so callers get a non-null
		// deployment part even when the host has no deployment info stored.
		VmwareDeploymentInfoDto vmwareDeploymentInfoDto = new VmwareDeploymentInfoDto();
		fillVmwareInfo(th, vmwareDeploymentInfoDto);

		// Other host types never get a daemon part, and that DTO field stays unset for them.
		if (th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
			VmwareIoFilterDaemonInfoDto vmwareIoFilterDaemonInfoDto = new VmwareIoFilterDaemonInfoDto();
			fillIofilterVmwareInfo(th,vmwareIoFilterDaemonInfoDto);
			dto.setVmwareIoFilterDaemonInfo(vmwareIoFilterDaemonInfoDto);
		}

		dto.setVmwareDeploymentInfo(vmwareDeploymentInfoDto);

		return dto;
	}

	/**
	 * Copies the ESX host and cluster id, name and vid. A stored cluster wins, otherwise the
	 * host's current cluster is used. With no daemon info stored, the DTO stays empty.
	 */
	private void fillIofilterVmwareInfo(TransporterHost th,
			VmwareIoFilterDaemonInfoDto vmwareIoFilterDaemonInfoDto) {
		VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = th.getVmwareIoFilterDaemonInfo();
		if (vmwareIoFilterDaemonInfo != null) {
			// Both objects go through gr.reattach before any property is read, and a null result
			// skips that part of the DTO.
			Cluster cluster = gr.reattach(vmwareIoFilterDaemonInfo.getCluster());
			final EsxHost esxHost = gr.reattach(vmwareIoFilterDaemonInfo.getEsxHost());
			if (esxHost != null) {
				// Fall back to the cluster of the ESX host when none is stored
				if (cluster==null) {
					try {
						// Fetches the host again by id inside gr.readAndReturn and returns its
						// cluster. If that host is not found, the cluster stays null.
						cluster = gr.readAndReturn(new ExecuteAndReturnClosure() {
							@SuppressWarnings("unchecked")
							@Override
							public <T> T execute() throws Exception {
								EsxHost esxHostLocal = gr.get(EsxHost.class, esxHost.getId());
								if (esxHostLocal != null) {
									return (T)esxHostLocal.getCluster();
								}
								return null;
							}
						});
					}catch (Exception e) {
						// The error is reported and swallowed, so the host fields are still filled
						// and the cluster fields are skipped.
						alerter.error(e);
					}
				}
				vmwareIoFilterDaemonInfoDto.setEsxHostId(esxHost.getId());
				vmwareIoFilterDaemonInfoDto.setEsxHostVid(InventoryTypeService.toVid(esxHost));
				vmwareIoFilterDaemonInfoDto.setEsxHostName(esxHost.getName());
			}
			// Cluster fields are filled even when there is no host, as long as a cluster was
			// stored.
			if (cluster != null ) { 
				vmwareIoFilterDaemonInfoDto.setClusterId(cluster.getId());
				vmwareIoFilterDaemonInfoDto.setClusterName(cluster.getName());
				vmwareIoFilterDaemonInfoDto.setClusterVid(InventoryTypeService.toVid(cluster));
			}
		}
				
	}

	/**
	 * Copies the placement, the VM identity and the network settings. Stored values take priority
	 * over those derived from the VM, and with no deployment info the DTO stays empty.
	 */
	private void fillVmwareInfo(TransporterHost th, VmwareDeploymentInfoDto vmwareDeploymentInfoDto) throws Exception {
		VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();

		if (deploymentInfo != null) {
			Cluster cluster = deploymentInfo.getCluster();
			EsxHost esxHost = deploymentInfo.getEsxHost();
			Datastore datastore = deploymentInfo.getDatastore();
			Network network = deploymentInfo.getNetwork();
			VirtualMachine vm = deploymentInfo.getVm();

			// For example, a VM with no stored host, datastore or network takes all three from the
			// VM: its host, its config location and the network of its first NIC.
			if (vm != null) {
				if (esxHost == null) {
					esxHost = vm.getHost();
				}
				if (datastore == null) {
					datastore = vm.getConfigLocation();
				}
				if (network == null) {
					// Only the first virtual NIC is consulted, so a VM without NICs leaves the
					// network null.
					if (vm.getVirtualNics().size() > 0) {
						network = vm.getVirtualNics().get(0).getNetwork();
					}
				}

				// VM fields, including the power state converted to the DTO enum, are set only
				// when a VM is stored.
				vmwareDeploymentInfoDto.setVmId(vm.getId())
				.setVmVid(InventoryTypeService.toVid(vm))
						.setVmName(vm.getName())
						.setVmPowerState(DtoHelperService.convertTo(
								VmwareDeploymentInfoDto.POWER_STATE.class,
										vm.getPowerState()));
			}

			// The cluster is never derived from the VM, so it is set only when it was stored
			// directly.
			if (cluster != null) {
				vmwareDeploymentInfoDto.setClusterId(cluster.getId()).setClusterName(
						cluster.getName());
			}

			if (esxHost != null) {
				vmwareDeploymentInfoDto.setEsxHostId(esxHost.getId()).setEsxHostName(
						esxHost.getName());
			}

			if (datastore != null) {
				vmwareDeploymentInfoDto.setDatastoreId(datastore.getId())
						.setDatastoreName(datastore.getName());
			}

			if (network != null) {
				vmwareDeploymentInfoDto.setNetworkId(network.getId()).setNetworkName(
						network.getName());
			}
			
			// The real password is never exposed; a placeholder marks that one is set
			vmwareDeploymentInfoDto.setIpConfigurationMode(
					DtoHelperService.convertTo(
							VmwareDeploymentInfoDto.IP_CONFIGURATION_MODE.class,
									deploymentInfo.getIpConfigurationMode())).setIpAddress(
					deploymentInfo.getIpAddress()).setSubnetMask(
					deploymentInfo.getSubnetMask()).setDefaultGateway(
							deploymentInfo.getDefaultGateway()).setDnsConfigurationMode(
							DtoHelperService.convertTo(VmwareDeploymentInfoDto.DNS_CONFIGURATION_MODE.class,
									deploymentInfo.getDnsConfigurationMode())).setPrimaryDns(
											deploymentInfo.getPrimaryDns()).setSecondaryDns(
													deploymentInfo.getSecondaryDns())
													.setWasInfoDownloaded(deploymentInfo.getWasInfoDownloaded())
													.setUsername(deploymentInfo.getUsername())
													.setPassword(StringUtils.isNotEmpty(deploymentInfo.getPassword())?"$FAKE_PASSWORD$":null)
													.setSshPort(deploymentInfo.getSshPort());
		}
	}

}
