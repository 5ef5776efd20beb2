/*
 * Gathers the license state into one mutable object whose Lombok setters return this, so a caller
 * can build it in one chained expression such as new
 * LicensingStateDto().setInstalled(true).setAllocated(5). The primitive fields read as false or 0
 * when never set. The Long and Integer fields stay null instead, so a null total NAS size or
 * socket limit can be told apart from a zero one.
 */
package com.company.product.api.services.licensing.dto;

import com.company.product.api.licensing.LicensingConstants;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Snapshot of the installed license: its state, expiration and the allocated units.
 */
@Data
@Accessors(chain = true)
public class LicensingStateDto {

    private boolean installed;

    /**
     * Salted hash of the license serial.
     */
    private String identifier;

    private long expiresIn;

    private long gracePeriodEndsIn;

    private boolean hasExpiration;

    private boolean hasMaintenanceEnd;

    private long maintenanceEndsIn;

    private boolean perpetualWithSubscriptionLimitedMode;

    private boolean limitedMode;

    private LicensingConstants.TYPE type;

    private int allocated;

    private int allocatedEc2Instances;

    private int allocatedPhysicalServers;

    private int allocatedPhysicalWorkstations;

    private int allocatedOffice365Users;

    private int allocatedOracleDatabases;

    private Long allocatedTotalNasSize;

    private Integer globalSocketLimit;

    private Integer globalSocketLimitForRtr;

    private int allocatedForRtr;

    private Integer globalSocketLimitForMonitoring;

    private int allocatedForMonitoring;

    /**
     * License properties by the property name.
     */
    private Map<String, String> properties;
}
