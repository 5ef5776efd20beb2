/*
 * Update request reusing all fields and chained setters of the physical add request.
 */
package com.company.product.hypervisors.physical.transporter.core.call;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UpdatePhysicalTransporterRequest extends AddPhysicalTransporterRequest {
}
