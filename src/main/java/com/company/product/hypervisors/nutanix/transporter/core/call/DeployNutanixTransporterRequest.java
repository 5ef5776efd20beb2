/*
 * Request for deploying a new Nutanix transporter, extending the common add request with where to
 * place it (cluster, storage container, network) and how to configure its addressing and DNS. The
 * IP and DNS settings are plain strings paired with mode enums from NutanixDeploymentInfo, and
 * this class does no format checks. Lombok setters return this, so a request can be built in one
 * chained expression.
 */
package com.company.product.hypervisors.nutanix.transporter.core.call;

import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DeployNutanixTransporterRequest extends AddTransporterRequest {

    private Long                                                  clusterId;
    private Long                                                  storageContainerId;
    private Long                                                  networkId;

    private NutanixDeploymentInfo.IP_CONFIGURATION_MODE           ipConfigurationMode;

    private String                                                ipAddress;
    private String                                                subnetMask;
    private String                                                defaultGateway;
    private NutanixDeploymentInfo.DNS_CONFIGURATION_MODE          dnsConfigurationMode;
    private String                                                primaryDns;
    private String                                                secondaryDns;

}
