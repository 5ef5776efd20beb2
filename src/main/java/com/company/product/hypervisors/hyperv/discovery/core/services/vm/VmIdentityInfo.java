package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Identity data of a VM: name, uuid, version and MAC addresses. Setters return this for chaining.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VmIdentityInfo {

  private String name;

  private String uuid;

  private Long version;

  private List<String> macAddresses;

  public VmIdentityInfo(String name, String uuid, Long version, List<String> macAddresses) {
    this.name = name;
    this.uuid = uuid;
    this.version = version;
    this.macAddresses = macAddresses;
  }
}
