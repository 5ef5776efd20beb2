/*
 * Carries one VM's identity attributes. Lombok generates getters, a toString over every field, and
 * setters that return this so calls can be chained. Because the all-arguments constructor is
 * declared explicitly, the class has no no-argument constructor.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Identity data of a VM: name, uuid, BIOS and chassis identifiers, version and MAC addresses.
 * Setters return this for chaining.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VmIdentityInfo {

  private String name;

  private String uuid;

  private String biosGuid;

  private String biosSerialNumber;

  private String chassisAssetTag;

  private String chassisSerialNumber;

  /**
   * Boxed Long, so an unknown version can be held as null.
   */
  private Long version;

  /**
   * Stored as the given reference; the constructor and the setter both keep the caller's list.
   */
  private List<String> macAddresses;

  public VmIdentityInfo(String name, String uuid, String biosGuid, String biosSerialNumber, String chassisAssetTag,
                        String chassisSerialNumber, Long version, List<String> macAddresses) {
    this.name = name;
    this.uuid = uuid;
    this.biosGuid = biosGuid;
    this.biosSerialNumber = biosSerialNumber;
    this.chassisAssetTag = chassisAssetTag;
    this.chassisSerialNumber = chassisSerialNumber;
    this.version = version;
    this.macAddresses = macAddresses;
  }
}
