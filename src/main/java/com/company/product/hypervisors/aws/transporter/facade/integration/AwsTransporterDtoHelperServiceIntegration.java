/*
 * Builds the AWS part of a transporter's DTO on top of the common fields filled by the base
 * integration. Hosts without AWS deployment info get none. Values are copied from the deployment
 * info. The region and instance id are resolved through the reattached EC2 instance, and null
 * values are turned into defaults where the DTO needs them.
 */
package com.company.product.hypervisors.aws.transporter.facade.integration;

import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Adds to the transporter DTO where and how the transporter runs on AWS. The region is that of
 * its EC2 instance, or the one it is being deployed to. The DTO knows only the running-while-
 * required mode; an always running transporter shows no mode.
 */
@Service
public class AwsTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {

    @Override
    protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {
        // The base fills the common fields first; only the AWS part is added here.
        TransporterHostDto dto = super.createAndFillConcreteInfo(th);

        AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
        if (deploymentInfo != null) {
            // The instance is reattached before its region is read; when this yields null, the
            // region stored on the deployment info is used instead.
            Ec2Instance ec2Instance = gr.reattach(deploymentInfo.getEc2Instance());
            Region region = ec2Instance != null ? ec2Instance.getRegion() : deploymentInfo.getRegion();

            dto.setAwsDeploymentInfo(new AwsDeploymentInfoDto()
                    .setRegionId(region == null ? null : region.getId())
                    .setAutoConfigureVpc(deploymentInfo.getAutoConfigureVpc())
                    .setIsWindowsPlatform(deploymentInfo.getIsWindowsPlatform())
                    .setOperationMode(AwsDeploymentInfo.OPERATION_MODE.RUNNING_WHILE_REQUIRED == deploymentInfo.getOperationMode()
                            ? DtoHelperService.convertTo(AwsDeploymentInfoDto.OPERATION_MODE.class, deploymentInfo.getOperationMode()) : null)
                    .setInboundFilter(deploymentInfo.getInboundFilter())
                    .setInstanceType(deploymentInfo.getInstanceType())
                    .setEc2InstanceId(ec2Instance == null ? null : ec2Instance.getId())
                    .setSshPort(deploymentInfo.getSshPort() == null ? 0 : deploymentInfo.getSshPort())
                    .setUserName(deploymentInfo.getUserName()));
        }
        return dto;
    }
}
