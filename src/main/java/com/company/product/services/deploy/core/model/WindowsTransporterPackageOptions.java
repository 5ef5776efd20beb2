/*
 * Adds Windows-only settings to the transporter options. Its own setters return this type, but the
 * inherited setPackageFile and setDependencies return TransporterPackageOptions, so in a chain the
 * Windows setters must come first.
 */
package com.company.product.services.deploy.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The options of a Windows transporter package: besides the common ones, the data port range,
 * the product identity written to the registry and whether the VC redistributable is skipped.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WindowsTransporterPackageOptions extends TransporterPackageOptions {

    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private String company;
    private String websiteUrl;
    private String supportEmail;
    private String productUuid;
    private String productInstallTypeUuid;
    private String version;
    private boolean skipVcRedist;
}
