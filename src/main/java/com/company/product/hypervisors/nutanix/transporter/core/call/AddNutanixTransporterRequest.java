/*
 * Extends the common add request with Nutanix cluster and VM ids, login credentials and a nullable
 * SSH port. Lombok generates the accessors, and each setter returns this so calls chain.
 */
package com.company.product.hypervisors.nutanix.transporter.core.call;

import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class AddNutanixTransporterRequest extends AddTransporterRequest {

    private Long     clusterId;
    private Long     vmId;
    private String   username;
    private String   password;
    private Integer  sshPort;

}
