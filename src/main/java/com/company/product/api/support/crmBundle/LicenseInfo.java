/*
 * License data of the CRM bundle, nested in ProductDeploymentInfo; type, purpose and vendor reuse
 * LicensingConstants enums, while every count is a primitive that defaults to 0.
 */
package com.company.product.api.support.crmBundle;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LicenseInfo {

    private LicensingConstants.TYPE type;

    private LicensingConstants.PURPOSE purpose;

    private LicensingConstants.VENDOR vendor;

    private String uuid;

    private String ownerName;

    private int ec2InstanceCount;

    private int physicalServerCount;

    private int office365UserCount;

    private int vmCount;

    private int socketCount;

    private int socketCountForRtr;

    private int vmCountForRtr;

    private int oracleDatabaseCount;

    /**
     * Held as long, unlike the int counts, so it can exceed Integer.MAX_VALUE.
     */
    private long totalNasSize;

    private int vmCountForMonitoring;

    private int socketCountForMonitoring;
}
