/*
 * Turns each row of a Hibernate projection query into a TenantLicenseBasicInfoDto by reading
 * values from fixed positions in the tuple. Columns 0–5 hold the tenant's identity and state.
 * Columns 6–34 hold license data and are read only when column 6 is non-null. Whether the tenant
 * is connected is looked up for each row through the MultitenancyInfoService passed to the
 * constructor. transformList hands back the same list unchanged, so rows keep the query's order.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.mining.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.tenantlicense.dto.TenantLicenseBasicInfoDto;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TransformDataUtils;

import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class TenantLicenseResultTransformer implements ResultTransformer {

    /**
     * Set once in the constructor and used for each row to ask whether a remote tenant is
     * connected.
     */
    protected MultitenancyInfoService multitenancyInfoService;

    /**
     * Instantiates a new tenant license result transformer.
     *
     * @param multitenancyInfoService the multitenancy info service
     */
    public TenantLicenseResultTransformer(MultitenancyInfoService multitenancyInfoService) {
        this.multitenancyInfoService = multitenancyInfoService;
    }

    /*
     * (non-Javadoc)
     * @see org.hibernate.transform.ResultTransformer#transformTuple(java.lang.Object[], java.lang.String[])
     */
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        TenantLicenseBasicInfoDto dto = new TenantLicenseBasicInfoDto();

        // Column 1 is the tenant UUID; it drives the connection check and is also copied into the
        // DTO.
        String tid = (String) tuple[1];

        // A null column counts as not enabled, so the DTO is marked disabled.
        boolean enabled = (tuple[4] != null) ? TransformDataUtils.convertToBooleanValue(tuple[4]) : false;
        // Column 3 holds the enum ordinal; it must be non-null and within the range of values(),
        // or the unboxing or array index throws.
        ApiConstants.TENANT_CONNECT_TYPE tenantType = ApiConstants.TENANT_CONNECT_TYPE.values()[((Integer) tuple[3])];
        // Column 5 holds the ordinal of Stateful.STATE; null is treated as accessible.
        Boolean isInaccessible = (tuple[5] != null)
                ? ((Stateful.STATE.values()[(int) tuple[5]]) == Stateful.STATE.INACCESSIBLE) : false;

        // local tenants are always treated as connected
        boolean connected = !MultitenancyInfoService.isRemoteTenant(tid)
                || multitenancyInfoService.isRemoteTenantConnected(tid);

        dto.setId(TransformDataUtils.convertToLongValue(tuple[0]))
                .setTenantUuid((String) tuple[1])
                .setTenantName((String) tuple[2])
                .setDisabled(!enabled)
                .setInaccessible(isInaccessible)
                .setConnected(connected)
                .setType(tenantType);

        // Column 6 is the license id; when it is null every license field below stays unset and
        // only the tenant fields are filled.
        if (tuple[6] != null) {
            // Parsing via toString accepts any numeric or string column type the driver returns
            // for columns 27 and 29.
            LicensingConstants.LIMIT_MODE licensingLimitMode = LicensingConstants.LIMIT_MODE.values()[Integer.parseInt(tuple[27].toString())];

            boolean isTrial = LicensingConstants.TYPE
                    .values()[Integer.parseInt(tuple[29].toString())]
                    .equals(LicensingConstants.TYPE.TRIAL);

            // Sums columns 8, 25 and 30, for example 10 + 5 + 2 = 17. Columns 25 and 30 are also
            // set on their own as allocatedMonitoring and allocatedWorkloadsForRtr, so their
            // values appear both here and separately.
            int totalAllocatedWorkloads = TransformDataUtils.convertToIntValue(tuple[8]) +
                    TransformDataUtils.convertToIntValue(tuple[25]) +
                    TransformDataUtils.convertToIntValue(tuple[30]);
            DateTime lastDataUpdatedTime = TransformDataUtils.convertToDateTimeValue(tuple[28]);
            // With no update time the duration stays unset. Otherwise it is now minus the update
            // time in milliseconds, for example 1,000,000 − 400,000 = 600,000.
            if (lastDataUpdatedTime != null) {
                dto.setDurationSinceLastDataCollection(DatetimeUtils.getCurrentDatetime().getMillis() - lastDataUpdatedTime.getMillis());
            }
            // Column 28 is read a second time here as the updated time, the same value the
            // duration above was based on.
            dto.setTenantLicenseId(TransformDataUtils.convertToLongValue(tuple[6]))
                    .setUsedWorkloads(TransformDataUtils.convertToIntegerValue(tuple[7]))
                    .setUsedM365Users(TransformDataUtils.convertToIntegerValue(tuple[9]))
                    .setUsedSockets(TransformDataUtils.convertToIntegerValue(tuple[11]))
                    .setUsedVms(TransformDataUtils.convertToIntegerValue(tuple[12]))
                    .setUsedEc2Instances(TransformDataUtils.convertToIntegerValue(tuple[13]))
                    .setUsedPhysicalServers(TransformDataUtils.convertToIntegerValue(tuple[14]))
                    .setUsedPhysicalWorkstations(TransformDataUtils.convertToIntegerValue(tuple[15]))
                    .setUsedOracleDatabases(TransformDataUtils.convertToIntegerValue(tuple[16]))
                    .setUsedVmsForMonitoring(TransformDataUtils.convertToIntegerValue(tuple[17]))
                    .setUsedTotalNasSize(TransformDataUtils.convertToLongValue(tuple[18]))
                    .setUsedSocketsForMonitoring(TransformDataUtils.convertToIntegerValue(tuple[32]))
                    .setUsedSocketsForRtr(TransformDataUtils.convertToIntegerValue(tuple[33]))
                    .setUsedVmsForRtr(TransformDataUtils.convertToIntegerValue(tuple[34]))
                    .setAllocatedWorkloads(totalAllocatedWorkloads)
                    .setAllocatedM365Users(TransformDataUtils.convertToIntegerValue(tuple[10]))
                    .setAllocated(TransformDataUtils.convertToIntegerValue(tuple[19]))
                    .setAllocatedProtectedVms(TransformDataUtils.convertToIntegerValue(tuple[20]))
                    .setAllocatedEc2Instances(TransformDataUtils.convertToIntegerValue(tuple[21]))
                    .setAllocatedPhysicalServers(TransformDataUtils.convertToIntegerValue(tuple[22]))
                    .setAllocatedPhysicalWorkstations(TransformDataUtils.convertToIntegerValue(tuple[23]))
                    .setAllocatedOracleDatabases(TransformDataUtils.convertToIntegerValue(tuple[24]))
                    .setAllocatedMonitoring(TransformDataUtils.convertToIntegerValue(tuple[25]))
                    .setAllocatedTotalNasSize(TransformDataUtils.convertToLongValue(tuple[26]))
                    .setAllocatedWorkloadsForRtr(TransformDataUtils.convertToIntegerValue(tuple[30]))
                    .setAllocatedProtectedVmsForRtr(TransformDataUtils.convertToIntegerValue(tuple[31]))
                    .setLicensingLimitMode(licensingLimitMode)
                    .setUpdatedTime(TransformDataUtils.convertToDateTimeValue(tuple[28]))
                    .setTrialLicense(isTrial);
        }

        return dto;
    }

    /**
     * Identity; each element was already built by transformTuple.
     */
    @Override
    public List transformList(List collection) {
        return collection;
    }
}
