/*
 * Describes a transporter VM deployment on VMware: its target cluster, host, datastore and network
 * by id and name; how its IP address and DNS are configured; its SSH login; and the resulting VM's
 * id, vid, name and power state.
 */
package com.company.product.api.hypervisors.vmware.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VmwareDeploymentInfoDto {

    /**
     * The DNS and IP mode enums hold the same two constants but are distinct types, so a value of
     * one cannot be assigned where the other is expected.
     */
    public enum DNS_CONFIGURATION_MODE {
        DHCP,
        STATIC
    }

    public enum IP_CONFIGURATION_MODE {
        DHCP,
        STATIC
    }

    public enum POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    private Long clusterId;

    private Long esxHostId;

    private Long datastoreId;

    private Long networkId;

    private VmwareDeploymentInfoDto.IP_CONFIGURATION_MODE ipConfigurationMode;

    private String ipAddress;

    private String subnetMask;

    private String defaultGateway;

    private VmwareDeploymentInfoDto.DNS_CONFIGURATION_MODE dnsConfigurationMode;

    private String primaryDns;

    private String secondaryDns;

    private Long vmId;

    private String username;

    private String password;

    private int sshPort;

    private String vmVid;

    private String vmName;

    private VmwareDeploymentInfoDto.POWER_STATE vmPowerState;

    private String clusterName;

    private String esxHostName;

    private String datastoreName;

    private String networkName;

    /**
     * A boxed Boolean, so null stays distinct from false.
     */
    private Boolean wasInfoDownloaded;
}
