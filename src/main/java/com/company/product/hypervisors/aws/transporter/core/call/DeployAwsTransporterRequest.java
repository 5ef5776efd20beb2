/*
 * Holds the AWS-specific inputs for deploying a transporter; it extends the same add request as
 * the add variant, and its chained Lombok setters return this.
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
public class DeployAwsTransporterRequest extends AddTransporterRequest {

    private Long regionId;

    private Long subnetId;

    private Long availabilityZoneId;

    /**
     * These Boolean wrappers stay null rather than false when never set, so readers must handle
     * three states, not two.
     */
    private Boolean autoConfigureVpc;

    private Boolean isWindowsPlatform;

    private AwsDeploymentInfo.OPERATION_MODE operationMode;

    private String inboundFilter;

    private String instanceType;

}
