/*
 * Request payload for adding a transporter on a physical host, extending the generic
 * add-transporter request with the discovered machine and an Oracle RMAN discovery item.
 */
package com.company.product.hypervisors.physical.transporter.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok chained setters return this, so an instance can be filled fluently after the no-args
 * constructor.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class AddPhysicalTransporterRequest extends AddTransporterRequest {
    private PhysicalMachine physicalMachine;
    private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;
}
