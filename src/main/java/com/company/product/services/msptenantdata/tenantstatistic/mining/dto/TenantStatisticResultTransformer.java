/*
 * Converts one positional row from a Hibernate query into a TenantBasicInfoDto for the tenant
 * statistics view. transformTuple reads identity and state columns for every row, and reads
 * statistic columns only when a statistic id is present. It then adds labels from
 * MultitenancyService and lock data from LockService, and derives one summary status through
 * renderTenantStatisticStatus. Remote handling depends on the static remote-tenant set in
 * MultitenancyInfoService, which must already hold a tenant's uuid for it to be treated as remote.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TransformDataUtils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class TenantStatisticResultTransformer implements ResultTransformer {
    protected MultitenancyService multitenancyService;
    protected MultitenancyInfoService multitenancyInfoService;
    protected LockService lockService;
    protected DtoHelperService dtoHelperService;

    public TenantStatisticResultTransformer(MultitenancyService multitenancyService,
            MultitenancyInfoService multitenancyInfoService, LockService lockService, DtoHelperService dtoHelperService) {
        this.multitenancyService = multitenancyService;
        this.multitenancyInfoService = multitenancyInfoService;
        this.lockService = lockService;
        this.dtoHelperService = dtoHelperService;
    }

    /**
     * Columns are read by position and aliases are ignored, so the query's select list must keep
     * this order: 0 id, 1 uuid, 2 name, 3 connect type ordinal, 4 enabled flag, 5 state ordinal, 6
     * to 28 statistic columns, 29 state-info status ordinal.
     */
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        TenantBasicInfoDto dto = new TenantBasicInfoDto();
        String tid = (String) tuple[1];
        // A null enabled column counts as disabled, so the DTO gets disabled=true.
        boolean enabled = tuple[4] != null ? TransformDataUtils.convertToBooleanValue(tuple[4]) : false;
        // Column 3 is used as an ordinal into TENANT_CONNECT_TYPE with no null or range guard, so
        // a null value throws NullPointerException on unboxing.
        ApiConstants.TENANT_CONNECT_TYPE tenantType = ApiConstants.TENANT_CONNECT_TYPE.values()[(int) tuple[3]];
        // Only the INACCESSIBLE ordinal sets the flag; a null state column means accessible.
        Boolean isInaccessible = tuple[5] != null ? Stateful.STATE.values()[(int) tuple[5]] == Stateful.STATE.INACCESSIBLE
                : false;
        Long tenantId = TransformDataUtils.convertToLongValue(tuple[0]);
        dto.setId(tenantId).setTenantUuid(tid).setTenantName((String) tuple[2]).setDisabled(!enabled)
                .setType(tenantType);

        // Any uuid missing from the static remote set counts as connected without asking the
        // connection service; only registered remote tenants are checked live.
        boolean isConnected = !MultitenancyInfoService.isRemoteTenant(tid)
                || multitenancyInfoService.isRemoteTenantConnected(tid);
        // Index 6 is the statistic row id; when it is null nothing was collected yet, so counts,
        // storage and times stay unset and the status logic later sees isCollected false, which
        // yields ADDING for an enabled, accessible, connected tenant.
        if (tuple[6] != null) {
            BigInteger usedAllocated = TransformDataUtils.convertToBigIntegerValue(tuple[20]);
            BigInteger usedTenant = TransformDataUtils.convertToBigIntegerValue(tuple[21]);
            BigInteger availableAllocated = TransformDataUtils.convertToBigIntegerValue(tuple[22]);
            BigInteger availableTenant = TransformDataUtils.convertToBigIntegerValue(tuple[23]);
            DateTime lastDataUpdatedTime = TransformDataUtils.convertToDateTimeValue(tuple[27]);
            // Elapsed milliseconds since the last data update, e.g. an update 90,000 ms before now
            // gives 90000; a null time leaves the duration unset.
            if (lastDataUpdatedTime != null) {
                dto.setDurationSinceLastDataCollection(
                        DatetimeUtils.getCurrentDatetime().getMillis() - lastDataUpdatedTime.getMillis());
            }
            // Index 7 is the tenant status order, 8 to 19 are error, warning and status-order
            // triples for jobs, transporters, repositories and inventory, 26 the update time and
            // 28 the repository count; 24 and 25 are not stored but drive the status below.
            dto.setTenantStatisticId(TransformDataUtils.convertToLongValue(tuple[6])).setJobErrorCount((Integer) tuple[8])
                    .setJobWarningCount((Integer) tuple[9]).setJobStatusOrder((Integer) tuple[10])
                    .setTransporterErrorCount((Integer) tuple[11]).setTransporterWarningCount((Integer) tuple[12])
                    .setTransporterStatusOrder((Integer) tuple[13]).setRepositoryErrorCount((Integer) tuple[14])
                    .setRepositoryWarningCount((Integer) tuple[15]).setRepositoryStatusOrder((Integer) tuple[16])
                    .setInventoryErrorCount((Integer) tuple[17]).setInventoryWarningCount((Integer) tuple[18])
                    .setInventoryStatusOrder((Integer) tuple[19]).setUsedStorageAllocated(usedAllocated)
                    .setUsedStorageTenant(usedTenant).setAvailableStorageAllocated(availableAllocated)
                    .setAvailableStorageTenant(availableTenant).setTenantStatusOrder((Integer) tuple[7])
                    .setUpdatedTime(TransformDataUtils.convertToDateTimeValue(tuple[26])).setLastDataUpdatedTime(lastDataUpdatedTime)
                    .setRepositoryCount((Integer) tuple[28]);

        }
        dto.setRemoteTenantConnected(isConnected);
        //labels info
        Tenant tenant = null;
        // A failed tenant lookup is swallowed so one bad row still produces a DTO, just without
        // labels.
        try {
            tenant = multitenancyService.getTenantByUuid(tid);
        } catch (Throwable e) {
        }
        if (tenant != null) {
            // Labels are copied in list order, keeping only name and id.
            LabelDto[] labelDtoList = new LabelDto[tenant.getLabels().size()];
            List<Label> labels = tenant.getLabels();
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                LabelDto labelDto = new LabelDto().setName(label.getName()).setId(label.getId());
                labelDtoList[i] = labelDto;
            }
            dto.setLabels(labelDtoList);
        }
        // lock info
        boolean isLockedByEnableAction = false;
        // Any failure here, including a null LockedStatus reaching isShared, is caught and leaves
        // the lock fields unset.
        try {
            LockedStatus lockedStatus = lockService.getLockedStatus(ResourceConstants.TYPE.TENANT,
                    tenantId);
            boolean shared = lockedStatus.isShared();
            boolean exclusive = lockedStatus.isExclusive();
            Collection<ApiConstants.LOCK_REASON> lockReasons = lockedStatus != null ? dtoHelperService.getLockReasons(lockedStatus)
                    : Collections.emptySet();
            dto.setLockedExclusive(exclusive).setLockedShared(shared).setLockReasons(lockReasons);
        } catch (Throwable e) {// skip lock info collect
        }
        // Column 29 is a StateInfo.STATUS ordinal; null means neither enabling nor disabling.
        Boolean isEnabling = tuple[29] != null ? StateInfo.STATUS.values()[(int) tuple[29]] == StateInfo.STATUS.ENABLING
                : false;
        Boolean isDisabling = tuple[29] != null
                ? StateInfo.STATUS.values()[(int) tuple[29]] == StateInfo.STATUS.DISABLING : false;
        // A tenant also counts as enabling when its row says enabled but the in-memory state in
        // MultitenancyInfoService does not yet, e.g. a tenant enabled in the database whose uuid
        // is not yet enabled in the static map.
        boolean enabling = isEnabling || (!MultitenancyInfoService.isEnabled(tid) && enabled);
        //stt status
        ApiConstants.TENANT_STATISTIC_STATUS tenantStatus = renderTenantStatisticStatus(tuple[6] != null, (Integer) tuple[24],
                (Integer) tuple[25], isConnected, enabled, enabling, (boolean) isDisabling, isInaccessible);
        dto.setTenantStatisticStatus(tenantStatus);
        return dto;
    }

    /**
     * Checks run in fixed precedence: enabling, disabling, disabled, inaccessible, then connection
     * and collection. Example: enabled, accessible, connected, collected, errors 0 and warnings 2
     * gives WARNING; a disconnected remote tenant gives DISCONNECT whether or not statistics
     * exist.
     */
    private ApiConstants.TENANT_STATISTIC_STATUS renderTenantStatisticStatus(boolean isCollected, Integer tenantErrorCount,
            Integer tenantWarningCount, Boolean isConnected, Boolean enabled, boolean enabling, boolean disabling,
            Boolean isInaccessible) {
        if (enabling) {
            return ApiConstants.TENANT_STATISTIC_STATUS.ENABLING;
        }
        if (disabling) {
            return ApiConstants.TENANT_STATISTIC_STATUS.DISABLING;
        }
        if (!enabled) {
            return ApiConstants.TENANT_STATISTIC_STATUS.DISABLE;
        }
        // inaccessible
        if (isInaccessible) {
            return ApiConstants.TENANT_STATISTIC_STATUS.INACCESSIBLE;
        }
        if (isConnected && !isCollected) {
            return ApiConstants.TENANT_STATISTIC_STATUS.ADDING;
        } else if (isConnected && isCollected) {
            // Null counts are treated as zero, so errors outrank warnings and OK is left when both
            // are zero or null.
            if (tenantErrorCount != null && tenantErrorCount.intValue() > 0) {
                return ApiConstants.TENANT_STATISTIC_STATUS.ERROR;
            }
            if (tenantWarningCount != null && tenantWarningCount.intValue() > 0) {
                return ApiConstants.TENANT_STATISTIC_STATUS.WARNING;
            }
            return ApiConstants.TENANT_STATISTIC_STATUS.OK;
        } else {
            return ApiConstants.TENANT_STATISTIC_STATUS.DISCONNECT;
        }
    }

    /**
     * Returns the same list, which Hibernate has already filled with the DTOs built by
     * transformTuple.
     */
    @Override
    public List transformList(List collection) {
        return collection;
    }

}
