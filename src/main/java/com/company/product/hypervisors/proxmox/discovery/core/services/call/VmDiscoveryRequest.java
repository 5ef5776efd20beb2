/*
 * Gathers the inputs for discovering one virtual machine: a discovery item, its host, the machine
 * configuration from the Proxmox library and a timestamp. Lombok adds getters and chained setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmDiscoveryRequest {

  private ProxmoxDiscoveryItem di;

  private ProxmoxHost host;

  private VirtualMachineConfig proxmoxVmConfig;

  private DateTime timestamp;

  /**
   * The constructor does not take this field, so it stays null until setProxmoxService is called;
   * that call can be chained onto the new object.
   */
  private ProxmoxService proxmoxService;

  public VmDiscoveryRequest(ProxmoxDiscoveryItem di, ProxmoxHost host, VirtualMachineConfig proxmoxVmConfig, DateTime timestamp) {
    super();
    this.di = di;
    this.host = host;
    this.proxmoxVmConfig = proxmoxVmConfig;
    this.timestamp = timestamp;
  }
}
