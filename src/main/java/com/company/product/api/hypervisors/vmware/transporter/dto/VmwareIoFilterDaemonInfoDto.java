/*
 * Identifies one ESXi host and its cluster, each by id, vid and name, for I/O filter daemon
 * information.
 */
package com.company.product.api.hypervisors.vmware.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VmwareIoFilterDaemonInfoDto {

    private Long esxHostId;

    private String esxHostVid;

    private String esxHostName;

    private Long clusterId;

    private String clusterName;

    private String clusterVid;
}
