/*
 * Request for adding a universal transporter. It extends the base add request with an optional
 * Hyper-V host, physical machine, Oracle RMAN discovery item or Proxmox host. Lombok generates the
 * getters, setters that return this for chaining, and a no-arg constructor.
 */
package com.company.product.services.transporter.core.universal.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@NoArgsConstructor
public class AddUniversalTransporterRequest extends AddTransporterRequest {
    @Setter
    private HypervHost hypervHost;
    @Setter
    private PhysicalMachine physicalMachine;
    @Setter
    private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;
    @Setter
    private ProxmoxHost proxmoxHost;
}
