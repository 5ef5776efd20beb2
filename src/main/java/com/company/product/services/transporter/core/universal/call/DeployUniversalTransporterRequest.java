/*
 * Request for deploying a universal transporter, adding an optional Hyper-V or Proxmox host to the
 * base add request. Lombok supplies getters, chained setters and a no-arg constructor.
 */
package com.company.product.services.transporter.core.universal.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@NoArgsConstructor
public class DeployUniversalTransporterRequest extends AddTransporterRequest {
    @Setter
    private HypervHost hypervHost;
    @Setter
    private ProxmoxHost proxmoxHost;
}
