/*
 * Describes one product deployment: its license data, version, build, deployment UUID and
 * description, filled through chained setters.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProductDeploymentInfo {

    private LicenseInfo licenseInfo;

    private String version;

    private String build;

    private String deploymentUuid;

    private String description;
}
