/*
 * Reports allocated license units per workload type, socket limits and a property map; Lombok
 * generates accessors, and the setters return this for chaining.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExtendedLicenseInfoResponse {
    
    /**
     * The primitive int counters default to zero when never set.
     */
    private int totalAllocatedUnits;
    private int totalAllocatedEc2InstanceUnits;
    private int totalAllocatedPhysicalServerUnits;
    private int totalAllocatedPhysicalWorkstationUnits;
    private int totalAllocatedOffice365UserUnits;
    private int totalAllocatedOracleDatabaseUnits;
    /**
     * This Long and the Integer limits are boxed, unlike the int counters, so they default to
     * null.
     */
    private Long totalAllocatedNasSizeUnits;
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
    private int totalAllocatedUnitsForRtr;
    private Integer globalSocketLimitForMonitoring;
    private int totalAllocatedUnitsForMonitoring;
    private Map<LicensingConstants.PROPERTY, Object> licenseProperties;
    
}
