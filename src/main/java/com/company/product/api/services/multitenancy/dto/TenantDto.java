/*
 * Describes one tenant in full, grouped by its section comments: contact and display details,
 * state and alarms, license units allocated, available and used, and storage. Most allocations
 * pair a primitive current value with a boxed desired value. The desired value can therefore be
 * null, while the current one reads 0 when unset.
 */
package com.company.product.api.services.multitenancy.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;

import java.math.BigInteger;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tenant: its contact details, state, allocated and used license units, and storage. The
 * "desired" values are the ones that wait for the tenant to apply them.
 */
@Data
@Accessors(chain = true)
public class TenantDto {

    private Long id;

    private String uuid;

    private String name;

    private boolean remoteTenant;

    private boolean hasSTConnectedInformation;

    private boolean connected;

    private String email;

    private String phone;

    private String website;

    private String address;

    private String logo;

    private boolean showName;

    private LabelDto[] labels;

    private int userCount;

    // state

    private boolean enabled;

    private ApiConstants.STATE state;

    /**
     * Four separate enum views of the tenant's state; enums have no default, so each is null until
     * set.
     */
    private ApiConstants.TENANT_STATUS status;

    private ApiConstants.TENANT_CHANGE_STATUS changeStatus;

    private ApiConstants.TENANT_ALARM_STATE alarmState;

    /**
     * Boxed, so it may be null, unlike the primitive flags around it.
     */
    private Integer progress;

    private boolean wasEdited;

    private boolean wasDiscoveredOnce;

    /**
     * Outside errors, outside warnings, inside errors and inside warnings.
     */
    private Long[] alarmCounters;

    /**
     * The alert code, title and description describe one alert together; the code is a Long, so it
     * can be null.
     */
    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private boolean lockedExclusive;

    private boolean lockedShared;

    // allocated license units

    private LicensingConstants.TYPE licenseType;

    /**
     * The first current and desired pair. Here a desired value of null can be told apart from 0,
     * which the primitive current value cannot express.
     */
    private int allocated;

    private Integer allocatedDesired;

    private int allocatedForRtr;

    private Integer allocatedForRtrDesired;

    private int allocatedForMonitoring;

    private Integer allocatedForMonitoringDesired;

    private int allocatedProtectedVms;

    private Integer allocatedProtectedVmsDesired;

    private int allocatedProtectedVmsForRtr;

    private Integer allocatedProtectedVmsForRtrDesired;

    private int allocatedEc2Instances;

    private Integer allocatedEc2InstancesDesired;

    private int allocatedPhysicalServers;

    private Integer allocatedPhysicalServersDesired;

    private int allocatedPhysicalWorkstations;

    private Integer allocatedPhysicalWorkstationsDesired;

    private int allocatedOffice365Users;

    private Integer allocatedOffice365UsersDesired;

    private int allocatedOracleDatabases;

    private Integer allocatedOracleDatabasesDesired;

    /**
     * allocatedMonitoredVms has no desired counterpart, unlike the allocations above it.
     */
    private int allocatedMonitoredVms;

    /**
     * NAS sizes use Long or long rather than int in all three groups: allocated, available and
     * used.
     */
    private Long allocatedTotalNasSize;

    private Long allocatedTotalNasSizeDesired;

    // available license units of a remote tenant

    private int availableSockets;

    /**
     * Sockets and VMs are counted separately for plain, Rtr and Monitoring use, in the same way as
     * in the used group below.
     */
    private int availableVMs;

    private int availableSocketsForRtr;

    private int availableVMsForRtr;

    private int availableSocketsForMonitoring;

    private int availableVMsForMonitoring;

    private int availablePhysicalServers;

    private int availablePhysicalWorkstations;

    private int availableOffice365Users;

    private int availableOracleDatabases;

    private int availableEc2Instances;

    private long availableTotalNasSize;

    // used license units

    private int usedSockets;

    private int usedVms;

    private int usedSocketsForRtr;

    private int usedVmsForRtr;

    private int usedSocketsForMonitoring;

    private int usedVmsForMonitoring;

    private int usedOffice365Users;

    private int usedOracleDatabases;

    private int usedEc2Instances;

    private int usedPhysicalServers;

    private int usedPhysicalWorkstations;

    private long usedTotalNasSize;

    // storage

    private BigInteger allocatedBackupStorage;

    /**
     * The storage figures are BigInteger, so no value wraps the way an int or long would at its
     * limit.
     */
    private BigInteger usedBackupStorage;

    /**
     * These four fields match TenantBasicInfoDto's storage fields by name and type.
     */
    private BigInteger usedStorageAllocated;

    private BigInteger usedStorageTenant;

    private BigInteger availableStorageAllocated;

    private BigInteger availableStorageTenant;
}
