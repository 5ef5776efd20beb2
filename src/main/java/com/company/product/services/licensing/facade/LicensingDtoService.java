/*
 * Builds the license DTO shown to clients by copying license state and per-resource usage counts
 * from two service responses into one LicenseInfoDto. It keeps no state of its own and only reads
 * the two inputs.
 */
package com.company.product.services.licensing.facade;

import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Service;

/**
 * Converts license information.
 */
@Service
public class LicensingDtoService {

    /**
     * Returns a DTO object based on the license information and the resource usage summary.
     *
     * @param licenseInfo the object holding license information
     * @param usageInfo the object holding resource usage information
     * @return DTO object containing the license information
     */
    public LicenseInfoDto toDto(LicenseInfoResponse licenseInfo, ResourceUsageSummaryResponse usageInfo) {
        // A new DTO is made for every call, so callers never share or change one another's
        // results.
        LicenseInfoDto response = new LicenseInfoDto();

        // Both arguments are dereferenced without checks, so a null licenseInfo or usageInfo
        // throws NullPointerException here. The server time is read from the clock while the DTO
        // is built rather than taken from the license, so it reflects the moment of conversion.
        response.setInstalled(licenseInfo.isInstalled())
                .setClient(licenseInfo.getClient())
                .setSerial(licenseInfo.getSerial())

                .setUsedSockets(usageInfo.getSockets())
                .setUsedVms(usageInfo.getVms())

                .setUsedSocketsForRtr(usageInfo.getSocketsForRtr())
                .setUsedVmsForRtr(usageInfo.getVmsForRtr())

                .setUsedEc2Instances(usageInfo.getEc2Instances())
                .setUsedPhysicalServers(usageInfo.getPhysicalServers())
                .setUsedPhysicalWorkstations(usageInfo.getPhysicalWorkstations())
                .setUsedOffice365Users(usageInfo.getOffice365Users())
                .setUsedOracleDatabases(usageInfo.getOracleDatabases())
                .setUsedTotalNasSize(usageInfo.getTotalNasSize())

                .setServerTime(DatetimeUtils.getCurrentDatetime())
                .setHasExpiration(licenseInfo.isHasExpiration())
                .setExpiresIn(licenseInfo.getExpiresIn())
                .setType(licenseInfo.getType())

                .setUsedVmsForMonitoring(usageInfo.getVmsForMonitoring())
                .setUsedSocketsForMonitoring(usageInfo.getSocketsForMonitoring());
        // The setters are chained, so the same instance that was filled in is returned.
        return response;
    }
}
