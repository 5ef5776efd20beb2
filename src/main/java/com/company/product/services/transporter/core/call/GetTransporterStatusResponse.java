/*
 * Wraps a single TransporterStatusDto; Lombok adds a one-argument constructor, a getter and a
 * chaining setter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.TransporterStatusDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@AllArgsConstructor
@Accessors(chain = true)
public class GetTransporterStatusResponse {
    private TransporterStatusDto transporterStatus;
}
