/*
 * Carries license data and current usage per resource kind, with the license's expiry and type;
 * Lombok makes the setters chained.
 */
package com.company.product.api.services.licensing.dto;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * License information with the resources that the license is used for.
 */
@Data
@Accessors(chain = true)
public class LicenseInfoDto {

    private boolean installed;

    private String client;

    private String serial;

    private int usedSockets;

    private int usedVms;

    private int usedSocketsForRtr;

    private int usedVmsForRtr;

    private int usedEc2Instances;

    private int usedPhysicalServers;

    private int usedPhysicalWorkstations;

    private int usedOffice365Users;

    private int usedOracleDatabases;

    /**
     * A long, unlike the other usage counters, which are ints.
     */
    private long usedTotalNasSize;

    private int usedVmsForMonitoring;

    private int usedSocketsForMonitoring;

    private DateTime serverTime;

    private boolean hasExpiration;

    /**
     * Read together with hasExpiration, which says whether the license expires at all.
     */
    private long expiresIn;

    private LicensingConstants.TYPE type;
}
