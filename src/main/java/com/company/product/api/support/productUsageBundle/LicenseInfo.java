/*
 * License figures of the usage bundle, distinct from the CRM bundle LicenseInfo of the same simple
 * name, so code using both must fully qualify one; type is a String here, and the noOfAssigned
 * fields sit beside the plain counts.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class LicenseInfo {

    private String type;

    private String uuid;

    private boolean maintenanceActive;

    /**
     * A Joda-Time DateTime that stays null until set; the counts default to 0.
     */
    private DateTime licenseExpirationDate;

    private int noOfWorkload;

    private int noOfSocket;

    private int noOfWorkloadForRtr;

    private int noOfSocketForRtr;

    private int noOfEc2Instance;

    private int noOfPhysicalServer;

    private int noOfPhysicalWorkstation;

    private int noOfOffice365User;

    private int noOfOracleDatabase;

    /**
     * Sizes are long and the counts int, with no unit fixed in this class.
     */
    private long fileShareSize;

    private int noOfWorkloadForMonitoring;

    private int noOfAssignedSocket;

    private int noOfAssignedec2Instance;

    private int noOfAssignedOffice365User;

    private int noOfAssignedOracleDatabase;

    private int noOfAssignedPhysicalServer;

    private int noOfAssignedPhysicalWorkstation;

    private int noOfAssignedWorkload;

    private long assignedFileShareSize;

    private int noOfAssignedSocketForRtr;

    private int noOfAssignedWorkloadForRtr;
}
