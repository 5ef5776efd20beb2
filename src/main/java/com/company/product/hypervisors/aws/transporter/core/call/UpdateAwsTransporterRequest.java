/*
 * Carries the AWS-specific fields for updating a transporter on top of the generic update request,
 * with chained Lombok accessors.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateAwsTransporterRequest extends UpdateTransporterRequest {

    private AwsDeploymentInfo.OPERATION_MODE operationMode;

    private String inboundFilter;

    private String instanceType;

    /**
     * Named username here but userName in the add request, so Lombok generates getUsername and
     * setUsername, not getUserName.
     */
    private String username;

    private Integer sshPort;

}
