package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts empty; networkUuid and host stay null until set through the chained setters.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DestroyNetworkRequest {

  private String networkUuid;

  private NutanixHost host;
}
