/*
 * Product, tenant and OS details of the usage bundle; the two dates are Joda-Time DateTime values
 * that stay null until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class GeneralInfo {

    private String tenantType;

    private DateTime registrationDate;

    private DateTime bundleDate;

    private String productVersion;

    private String productLanguage;

    /**
     * The local and remote tenant counts are primitives and default to 0.
     */
    private int noOfLocalTenants;

    private int noOfRemoteTenants;

    private boolean mspAdded;

    private String platform;

    private String osName;

    private String osVersion;

    private String osLanguage;
}
