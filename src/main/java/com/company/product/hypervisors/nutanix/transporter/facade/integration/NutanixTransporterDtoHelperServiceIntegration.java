/*
 * Extends the shared transporter DTO building: the base class creates and fills the common fields,
 * then this adds a NutanixDeploymentInfoDto when the transporter has deployment info. Linked
 * entities are reduced to their ids, and the mode enums to their constant names.
 */
package com.company.product.hypervisors.nutanix.transporter.facade.integration;

import com.company.product.api.hypervisors.nutanix.transporter.dto.NutanixDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Adds the Nutanix deployment (cluster, storage container, network, transporter VM and its IP and
 * DNS settings) to the DTO of a Nutanix transporter. The password is not handed out.
 */
@Service
public class NutanixTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {

    @Override
    protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {
        // The common fields come from the base class first; this method only adds to the DTO it
        // returns.
        TransporterHostDto dto = super.createAndFillConcreteInfo(th);

        NutanixDeploymentInfo info = th.getNutanixDeploymentInfo();
        // A transporter without deployment info gets no Nutanix part, so that DTO field stays as
        // the base class left it.
        if (info != null) {
            // Each link or mode that is null maps to null rather than failing; e.g. an undeployed
            // transporter with no VM yields a null vmId. A null SSH port is sent as 0.
            dto.setNutanixDeploymentInfo(new NutanixDeploymentInfoDto()
                    .setClusterId(info.getCluster() == null ? null : info.getCluster().getId())
                    .setStorageContainerId(info.getStorageContainer() == null ? null : info.getStorageContainer().getId())
                    .setNetworkId(info.getNetwork() == null ? null : info.getNetwork().getId())
                    .setVmId(info.getVm() == null ? null : info.getVm().getId())
                    .setIpConfigurationMode(info.getIpConfigurationMode() == null ? null : info.getIpConfigurationMode().name())
                    .setIpAddress(info.getIpAddress())
                    .setSubnetMask(info.getSubnetMask())
                    .setDefaultGateway(info.getDefaultGateway())
                    .setDnsConfigurationMode(info.getDnsConfigurationMode() == null ? null : info.getDnsConfigurationMode().name())
                    .setPrimaryDns(info.getPrimaryDns())
                    .setSecondaryDns(info.getSecondaryDns())
                    .setUsername(info.getUsername())
                    .setSshPort(info.getSshPort() == null ? 0 : info.getSshPort()));
        }
        return dto;
    }
}
