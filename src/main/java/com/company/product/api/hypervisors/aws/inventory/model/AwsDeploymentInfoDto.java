/*
 * Holds a region vid and a nullable Windows flag. A different class with the same simple name
 * lives in the transporter dto package.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AwsDeploymentInfoDto {

    private String regionVid;

    private Boolean isWindowsPlatform;
}
