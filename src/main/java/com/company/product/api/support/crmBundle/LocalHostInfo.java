/*
 * Describes the local host by nesting OsInfo and HardwareInfo; CrmBundleMetadata holds one.
 */
package com.company.product.api.support.crmBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LocalHostInfo {

    private String hostType;

    private OsInfo osInfo;

    private boolean awsEc2Instance;

    private HardwareInfo hardwareInfo;
}
