/*
 * Parameter object for destroying a transporter VM: the VirtualMachine and the
 * NutanixDiscoveryItem it is reached through. Lombok generates getters, chained setters and the
 * no-argument constructor, and nothing ties the two fields together.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The transporter VM to destroy, with the discovery item it is reached through. Both stay null
 * for a transporter whose deployment recorded no VM.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class RemoveNutanixDeploymentInfoRequest {

    private NutanixDiscoveryItem di;

    private VirtualMachine vm;
}
