package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.libs.hyperv.model.VirtualMachineConfig;
import com.company.product.libs.hyperv.service.HypervService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The constructor fills four fields but not hypervService. Supply that with setHypervService,
 * which returns this for chaining.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmDiscoveryRequest {

  private HypervDiscoveryItem di;

  private HypervHost host;

  private VirtualMachineConfig hypervVmConfig;

  private DateTime timestamp;

  /**
   * Not a constructor parameter, so it is null until set.
   */
  private HypervService hypervService;

  public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host, VirtualMachineConfig hypervVmConfig, DateTime timestamp) {
    super();
    this.di = di;
    this.host = host;
    this.hypervVmConfig = hypervVmConfig;
    this.timestamp = timestamp;
  }
}
