/*
 * Request carrying the VMware-specific data for adding a transporter: the cluster, ESX host and VM
 * identifiers, plus the SSH username, password and port. Lombok makes the fields private and
 * generates chainable getters and setters.
 */
package com.company.product.hypervisors.vmware.transporter.core.call;

import com.company.product.services.transporter.core.call.AddTransporterRequest;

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
public class AddVmwareTransporterRequest extends AddTransporterRequest {
    Long clusterId;
    Long esxHostId;
    Long vmId;

    String username;
    String password;
    Integer sshPort;
}
