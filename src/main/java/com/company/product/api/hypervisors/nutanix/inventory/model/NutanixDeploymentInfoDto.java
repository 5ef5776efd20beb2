/*
 * Names the Nutanix cluster, by vid, for a deployment; the transporter.dto package has a class of
 * the same name that holds the full deployment settings.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NutanixDeploymentInfoDto {

    private String clusterVid;
}
