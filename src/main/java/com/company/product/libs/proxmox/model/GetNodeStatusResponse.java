/*
 * Chainable bean for one node's status, with a nested CpuInfo that gets its own Lombok accessors.
 * Every field is boxed or a string, so unset values read null.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The answer of /nodes/{node}/status: the CPU layout and the running version of the node.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetNodeStatusResponse {

    private CpuInfo cpuInfo;

    private String pveVersion;

    private Long uptime;

    @Getter
    @Setter
    @ToString
    @Accessors(chain = true)
    public static class CpuInfo {

        private Integer sockets;

        private Integer cores;

        private Integer cpus;

        private String model;
    }
}
