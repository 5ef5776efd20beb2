/*
 * Request carrying the VMware-specific changes for updating a transporter: the SSH username,
 * password and port, on top of the base update request. Lombok makes the fields private and gives
 * them chainable accessors.
 */
package com.company.product.hypervisors.vmware.transporter.core.call;

import com.company.product.services.transporter.core.call.UpdateTransporterRequest;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level=AccessLevel.PRIVATE)
@NoArgsConstructor
public class UpdateVmwareTransporterRequest extends UpdateTransporterRequest {
    String username;
    String password;
    Integer sshPort;
}
