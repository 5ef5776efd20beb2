/*
 * Carries the AWS-specific fields for adding a transporter on top of the generic add request;
 * Lombok's chained accessors make each setter return this, so calls can be strung together.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class AddAwsTransporterRequest extends AddTransporterRequest {

    private Long ec2InstanceId;

    private AwsDeploymentInfo.OPERATION_MODE operationMode;

    private String keyMaterial;

    private String inboundFilter;

    private String instanceType;

    /**
     * As a boxed Integer this stays null, not zero, until a caller sets it.
     */
    private Integer sshPort;

    private String userName;

}
