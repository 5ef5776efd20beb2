/*
 * Names a virtual network to create, with its description and the Hyper-V host it goes on. Nothing
 * here checks the values.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Built empty and filled through chained setters; any field left unset stays null.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class CreateNetworkRequest {

  private String networkName;

  private String description;

  private HypervHost host;
}
