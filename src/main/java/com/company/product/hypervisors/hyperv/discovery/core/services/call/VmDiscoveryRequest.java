/*
 * Holds what discovery needs for one VM: the discovery item, the host, the VM's computer system as
 * Hyper-V reports it, and the run time. The two constructors choose the mode. One sets the shared
 * context and leaves retryToLoadNetworks false; the other sets the flag and leaves
 * vmDiscoveryContext null.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.VmDiscoveryContext;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One VM to discover on a host. A refresh passes the context it shares between the VMs of one
 * host; a single VM accounted on its own may ask to retry loading the networks of its cards.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmDiscoveryRequest {

  private HypervDiscoveryItem di;

  private HypervHost host;

  private Msvm_ComputerSystem computerSystem;

  private DateTime timestamp;

  private VmDiscoveryContext vmDiscoveryContext;

  /**
   * When set, a card whose network is not known yet makes the networks of the host be
   * discovered again before the card is mapped.
   */
  private boolean retryToLoadNetworks;

  /**
   * Refresh mode: retryToLoadNetworks keeps its default of false.
   */
  public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host, Msvm_ComputerSystem computerSystem, DateTime timestamp,
                            VmDiscoveryContext vmDiscoveryContext) {
    this.di = di;
    this.host = host;
    this.computerSystem = computerSystem;
    this.timestamp = timestamp;
    this.vmDiscoveryContext = vmDiscoveryContext;
  }

  /**
   * Single-VM mode: vmDiscoveryContext stays null, so code that reads it must allow for that.
   */
  public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host, Msvm_ComputerSystem computerSystem, DateTime timestamp,
                            boolean retryToLoadNetworks) {
    this.di = di;
    this.host = host;
    this.computerSystem = computerSystem;
    this.timestamp = timestamp;
    this.retryToLoadNetworks = retryToLoadNetworks;
  }
}
