/*
 * Names the network to destroy by its uuid, together with the cluster it belongs to. Both fields
 * are set through Lombok's chained setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts empty; networkUuid and cluster stay null until set through the chained setters.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DestroyNetworkRequest {

  private String networkUuid;

  private NutanixCluster cluster;
}
