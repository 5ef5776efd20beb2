/*
 * Request payload for deploying a transporter on a physical host; it holds the same machine and
 * Oracle RMAN item as the add request but extends the generic base directly.
 */
package com.company.product.hypervisors.physical.transporter.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DeployPhysicalTransporterRequest extends AddTransporterRequest {
    private PhysicalMachine physicalMachine;
    private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;
}
