/*
 * Holds one VM's parsed configuration. The service sets it field by field and replaces both lists
 * with fresh ones, so the initial empty lists matter only for objects it builds from cluster
 * resources, which get no disks or networks. Nothing is validated here: setters take any value,
 * including null.
 */
package com.company.product.libs.proxmox.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A QEMU virtual machine as its configuration and current status describe it: memory in MiB,
 * cores per socket and sockets (both 1 when the configuration leaves them out), the SMBIOS uuid,
 * the template flag (1 for a template), a lock the server holds on it (e.g. "backup",
 * "snapshot-delete"), and its disks and network cards. From /cluster/resources only the vmId,
 * node, name, status and template are known.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMachineConfig {

    private Long vmId;

    private String node;

    private String name;

    private String status;

    private Long memory;

    private Integer cores;

    private Integer sockets;

    private String osType;

    /**
     * Raw SMBIOS option string; the uuid field is parsed out of it.
     */
    private String smbios1;

    private String uuid;

    private Integer template;

    private String lock;

    /**
     * True when the agent option is missing or does not turn the agent on.
     */
    private boolean agentDisabled;

    /**
     * Starts empty so an object that never gets disks set returns an empty list rather than null.
     */
    private List<VirtualDisk> disks = new ArrayList<>();

    private List<VirtualNic> networks = new ArrayList<>();
}
