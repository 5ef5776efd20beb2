/*
 * Request carrying the VMware-specific settings for deploying a new transporter: where to place it
 * (cluster, ESX host, datastore, network), which IP and DNS configuration modes to use, and the
 * static values those modes may need. Lombok makes the fields private and gives them chainable
 * accessors.
 */
package com.company.product.hypervisors.vmware.transporter.core.call;

import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level=AccessLevel.PRIVATE)
@NoArgsConstructor
public class DeployVmwareTransporterRequest extends AddTransporterRequest {
    Long clusterId;
    Long esxHostId;
    Long datastoreId;
    Long networkId;

    VmwareDeploymentInfo.IP_CONFIGURATION_MODE ipConfigurationMode;

    /**
     * The address fields are plain strings, and nothing in this class checks them against the
     * chosen mode.
     */
    String ipAddress;
    String subnetMask;
    String defaultGateway;

    VmwareDeploymentInfo.DNS_CONFIGURATION_MODE dnsConfigurationMode;

    String primaryDns;
    String secondaryDns;
}
