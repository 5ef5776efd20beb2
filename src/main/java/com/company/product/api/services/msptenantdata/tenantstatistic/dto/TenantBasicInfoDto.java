/*
 * Holds one row of the statistics list, flattening the tenant's identity, state, labels and locks
 * together with error and warning counts for each kind and four storage figures. The counts,
 * orders and ids are boxed, so they can be null, while the flags are primitive and read false when
 * unset.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.dto.LabelDto;

import java.math.BigInteger;
import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A row of the tenant list: the tenant, its state, labels and locks, and the collected counts of
 * errors and warnings with its storage.
 */
@Data
@Accessors(chain = true)
public class TenantBasicInfoDto {

    private Long id;

    private String tenantUuid;

    private String tenantName;

    private boolean disabled;

    private ApiConstants.TENANT_CONNECT_TYPE type;

    private boolean remoteTenantConnected;

    /**
     * Milliseconds since the statistics were last collected.
     */
    private Long durationSinceLastDataCollection;

    /**
     * Boxed and separate from the tenant's own id, so a row may carry a tenant id with no
     * statistic id.
     */
    private Long tenantStatisticId;

    /**
     * The status-order fields stand beside the error and warning counts for each kind: tenant,
     * job, transporter, repository and inventory.
     */
    private Integer tenantStatusOrder;

    private Integer jobErrorCount;

    private Integer jobWarningCount;

    private Integer jobStatusOrder;

    private Integer transporterErrorCount;

    private Integer transporterWarningCount;

    private Integer transporterStatusOrder;

    private Integer repositoryErrorCount;

    private Integer repositoryWarningCount;

    private Integer repositoryStatusOrder;

    private Integer inventoryErrorCount;

    private Integer inventoryWarningCount;

    private Integer inventoryStatusOrder;

    private Integer repositoryCount;

    /**
     * These four storage fields match TenantDto's fields of the same names and BigInteger type, so
     * values can be copied across one for one.
     */
    private BigInteger usedStorageAllocated;

    private BigInteger usedStorageTenant;

    private BigInteger availableStorageAllocated;

    private BigInteger availableStorageTenant;

    /**
     * updatedTime and lastDataUpdatedTime are Joda DateTime values, distinct from the millisecond
     * duration held above.
     */
    private DateTime updatedTime;

    private DateTime lastDataUpdatedTime;

    private LabelDto[] labels;

    private boolean lockedExclusive;

    private boolean lockedShared;

    /**
     * Read together with the lockedExclusive and lockedShared flags; it has no default, so it is
     * null until set.
     */
    private Collection<ApiConstants.LOCK_REASON> lockReasons;

    private ApiConstants.TENANT_STATISTIC_STATUS tenantStatisticStatus;
}
