/*
 * Header data of a support bundle: identity, addresses, description, product version, tenancy and
 * license flags, and creation time as a Joda DateTime. The booleans read false and version 0 until
 * set.
 */
package com.company.product.api.support.supportBundle;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class SupportBundleMetadata {

    private String uuid;

    private String name;

    private String backEmail;

    private String globalFromEmail;

    private String description;

    private int version;

    private SupportBundleProductVersion productVersion;

    private boolean multitenancyEnabled;

    private DateTime created;

    private String licenseSerial;

    private boolean automatic;

    private String deploymentUuid;

    private boolean maintenanceIsValid;
}
