package com.company.product.services.licensing.core.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.PURPOSE;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingConstants.VENDOR;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.util.version.VersionService;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import static com.company.product.api.licensing.LicensingConstants.LIMIT_MODE.SOCKET;
import static com.company.product.api.licensing.LicensingConstants.LIMIT_MODE.VM;
import static com.company.product.api.licensing.LicensingConstants.PROPERTY.*;

/**
 * Aggregate status object for the licensing state: holds the installed license, its resolved type, purpose and vendor,
 * the active licensing properties and the working time, and evaluates expiration, grace period and maintenance state from them.
 */
public class LicensingState {
    private Map<PROPERTY, Object> activeProperties;     // operating copy of properties which can be overridden by treatments;
    private ProductLicense license;                     // installed license (can be null);
    private LicensingConstants.TYPE type;               // resolved from the 'license';
    private LicensingConstants.PURPOSE purpose;         // resolved from the 'license';
    private LicensingConstants.VENDOR vendor;           // resolved from the 'license';
    private Long timeWorkedMillis;                      // time worked of the current license 'active properties' in milliseconds;
    private DateTime licenseInstallDate;                // install date of the license;
    private int restoreCounter;                         // restore counter;

    /**
     * Set and cleared only inside updatePerpetualWithSubscriptionLimitedModeProps while the lock
     * is held.
     */
    private boolean perpetualWithSubscriptionLimitedModeActivated;  // property to track the limited mode detection transitions;

    /** Synchronization lock for the <code>activeProperties</code> direct access/mutation. */
    private final Object PROPERTIES_ACCESS_LOCK = new Object();

    private LicensingState() {
        /* Default instance for internal copying; */
    }

    /**
     * The container of the license state necessary data.
     *
     * @param license                   real license object which should be applied (can be <code>null</code> for limited mode);
     * @param licenseInstallDate        install date of the 'license';
     * @param timeWorkedMillis          time worked of the current license 'active properties' in milliseconds;
     * @param properties                license specific properties which it operates by, each of them reflects a specific functional limitation of the license;
     */
    public LicensingState(ProductLicense license, DateTime licenseInstallDate, Long timeWorkedMillis, Map<PROPERTY, Object> properties) {
        this.license = license;
        this.licenseInstallDate = licenseInstallDate;
        this.timeWorkedMillis = timeWorkedMillis;
        // The map is kept by reference, so later limited-mode updates also change the caller's
        // map.
        this.activeProperties = properties;

        // With no license, type, purpose and vendor stay null, and the getters return null.
        if (license != null) {
            this.type = LicensingUtils.resolveType(license.getRawType(), license.getProperties());
            this.purpose = LicensingUtils.resolvePurpose(license.getPurpose());
            this.vendor = LicensingUtils.resolveVendor(license.getVendor());
        }
    }

    /**
     * Copy constructor.
     *
     * @param state         source instance to be copied.
     * @return              created copy object.
     */
    public static LicensingState copyOf(LicensingState state) {
        LicensingState newState = new LicensingState();
        // Only the map is duplicated. The license object is shared between both states, and
        // perpetualWithSubscriptionLimitedModeActivated is not carried over, so the copy starts
        // with it false.
        newState.activeProperties = state.activeProperties == null ? null : new HashMap<>(state.activeProperties);
        newState.license = state.license;
        newState.type = state.type;
        newState.purpose = state.purpose;
        newState.vendor = state.vendor;
        newState.timeWorkedMillis = state.timeWorkedMillis;
        newState.licenseInstallDate = state.licenseInstallDate;
        newState.restoreCounter = state.restoreCounter;
        return newState;
    }

    /**
     * Determines if the product license imposes the <code>limited mode</code>.
     */
    public boolean isLimitedMode() {
        // With no grace days, the grace end equals the expiry, so limited mode starts as soon as
        // expiry goes negative. When the working time is unknown, both values are 0, so only a
        // missing license or an invalid maintenance end date can trigger it.
        return !hasLicenseInstalled() ||
                ((getExpiresIn() < 0) && (getGracePeriodEndsIn() < 0)) ||
                isInvalidMed();
    }

    /**
     * Determines if the product license imposes the <code>grace period mode</code>.
     */
    public boolean isGracePeriodMode() {
        // At exactly 0 ms of grace left, this and the expiry test in isLimitedMode are both false,
        // so neither mode applies at that instant.
        return hasLicenseInstalled() &&
                (getExpiresIn() < 0) && (getGracePeriodEndsIn() > 0);
    }

    /**
     * Determines if the product license imposes the <code>Perpetual with subscription - limited mode</code>.
     */
    public boolean isPerpetualWithSubscriptionLimitedMode() {
        // True while maintenance has ended, including after the Office365 properties have been
        // switched off by updatePerpetualWithSubscriptionLimitedModeProps.
        return isPerpetualWithSubscription() && isMaintenanceHasEnded();
    }

    /**
     * Determines if the product license is 'Perpetual with subscription' type.
     */
    public boolean isPerpetualWithSubscription() {
        Integer office365LimitValue = getLicenseOffice365UserUnitLimitValue();

        // An Office365 user limit of 0 excludes the license, while an absent limit does not.
        return hasLicenseInstalled() &&
                !hasRelativeExpiration() && hasRelativeMaintenanceEnd() &&
                (office365LimitValue == null || office365LimitValue > 0);
    }

    /**
     * Determines if the product license maintenance has ended.
     */
    public boolean isMaintenanceHasEnded() {
        // The maintenance end counts as ended only when it is strictly negative, so a result of 0
        // (unknown) never ends it.
        return hasLicenseInstalled() && getMaintenanceEndsIn() < 0;
    }

    /**
     * Check the MED criteria only if <code>shouldEnforceMed()</code> is true.
     * @return <code>true</code> if the 'maintenance end date' is considered invalid for the product release date.
     */
    public boolean isInvalidMed() {
        // The release date is compared only for licenses selected by shouldEnforceMed. Otherwise
        // the result is false without any lookup.
        return shouldEnforceMed() && LicensingUtils.isInvalidMed(getMaintenanceEndDate(), VersionService.getProductVersion().getReleaseDate());
    }

    /**
     * Get property extracted from the state.
     *
     * @param property          target property type;
     * @param defaultValue      default property value which should be returned if property is not explicitly defined;
     * @param <T>               return value type.
     * @return  appropriate property value or default value if it is not defined explicitly.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(PROPERTY property, T defaultValue) {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            // A key that maps to null also returns the default. The unchecked cast is checked only
            // when the caller uses the result, so a type mismatch surfaces there as a
            // ClassCastException.
            return properties != null && properties.get(property) != null ?
                    (T) properties.get(property) : defaultValue;
        }
    }

    /**
     * Get property which is coma separated and return it as an array.
     */
    public String[] getComaSeparatedProperty(PROPERTY property, String[] defaultValue) {
        String propValue = getProperty(property, null);
        // No trimming is done, and an empty value gives a one-element array holding an empty
        // string.
        return propValue == null ? defaultValue : propValue.split(",");
    }

    /**
     * Ensure property value to be equal to <code>expectedValue</code> or <code>defaultValue</code> (if explicit property value is not defined)
     *
     * @param propertiesToCheck      target property type;
     * @param expectedValues          expected property state to ensure;
     * @param defaultValue      default property state to ensure in case when property is not presented explicitly (if can be <code>null</code> - to ensure the presence of property explicitly);
     * @return                  <code>true</code> if the property state equals to expected or just equals to default state in case when allowed to have no property;
     */
    public boolean ensurePropertyValues(PROPERTY[] propertiesToCheck, boolean[] expectedValues, Boolean defaultValue) {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            for (int i = 0; i < propertiesToCheck.length; i++) {
                // The map must not be null and each present value must be a Boolean. The arrays
                // are matched by index, so expectedValues needs at least as many entries as
                // propertiesToCheck.
                Boolean value = (Boolean) properties.get(propertiesToCheck[i]);
                if (value == null) {
                    // With a null defaultValue, an absent property is skipped and counts as a
                    // match. With a non-null default, it is compared like an explicit value.
                    value = defaultValue;
                }
                if (value != null && value != expectedValues[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Determines number of milliseconds when license will end.
     *
     * @return the amount of milliseconds which remains till the license expiration; <code>0</code> in case when expiration is not set explicitly or the working time is unknown;
     */
    public long getExpiresIn() {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            // Unknown working time yields 0 even for date-only limits, which never use it.
            if (timeWorkedMillis == null) {
                return 0;
            }

            long result = 0;
            // check the 'expiration date' or 'expiration days' criteria in priority;
            Integer expirationDays = (Integer) properties.get(EXPIRATION_DAYS);                                       // time to work;
            Integer expirationDaysChildTenant = (Integer) properties.get(CHILD_TENANT_EXPIRATION_DAYS);               // time to work;
            Long expirationEndDate = (Long) properties.get(EXPIRATION_DATE);                                          // date when the license vendor have set the license installation limit;
            Long expirationEndDateChildTenant = (Long) properties.get(CHILD_TENANT_EXPIRATION_DATE);                  // date when the license vendor have set the license installation limit;

            // The tenant's own expiry takes priority. The child tenant's values are used only when
            // both own values are absent, and they are never combined with the own values.
            if (expirationDays != null || expirationEndDate != null) {
                // expiration days or date is set explicitly;
                result = getExpiresInFor(expirationDays, expirationEndDate);

            } else if (expirationDaysChildTenant != null || expirationEndDateChildTenant != null) {
                // expiration days or date of the associated child tenant;
                result = getExpiresInFor(expirationDaysChildTenant, expirationEndDateChildTenant);
            }

            return result;
        }
    }

    /**
     * Callers pass at least one non-null argument. Days are multiplied by a long constant, so 30
     * days with 10 days worked gives 2,592,000,000 - 864,000,000 = 1,728,000,000 ms. A negative
     * result means the limit has passed.
     */
    private long getExpiresInFor(Integer days, Long date) {
        long result;
        if (date == null) {
            result = days * 86400000L - timeWorkedMillis;

        } else if (days == null) {
            result = date - System.currentTimeMillis();

        } else { // find which limitation is earlier - by days or date;
            result = Math.min(days * 86400000L - timeWorkedMillis, date - System.currentTimeMillis());
        }

        return result;
    }

    /**
     * Get period of time when product will remain active after license expired.
     *
     * @return the amount of milliseconds till the license expiration plus the grace period days (if set);
     */
    public long getGracePeriodEndsIn() {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            long result = 0;
            Integer gracePeriodDays = (Integer) properties.get(GRACE_PERIOD_DAYS);
            if (gracePeriodDays != null) {
                result = parseDayToMilliseconds(gracePeriodDays);
            }

            // Java monitors are reentrant, so getExpiresIn can take the same lock again here. With
            // 7 grace days and 2 days to expiry, this is 9 days, or 777,600,000 ms.
            return getExpiresIn() + result;
        }
    }

    private long parseDayToMilliseconds(int days) {
        // days * 24 * 60 * 60 is int arithmetic before the 1000L factor widens it, so the result
        // is exact only up to 24855 days.
        return days * 24 * 60 * 60 * 1000L;
    }

    /**
     * Determines whether expiration days or an expiration date (own or of the child tenant) is defined.
     */
    public boolean hasRelativeExpiration() {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            // The four entries are checked separately, so a child tenant expiry alone makes a
            // license count as expiring.
            return properties.get(EXPIRATION_DAYS) != null ||
                    properties.get(CHILD_TENANT_EXPIRATION_DAYS) != null ||
                    properties.get(EXPIRATION_DATE) != null ||
                    properties.get(CHILD_TENANT_EXPIRATION_DATE) != null;
        }
    }

    /**
     * Determines when license maintenance will end.
     */
    public long getMaintenanceEndsIn() {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            // Both MAINTENANCE_DAYS and MAINTENANCE_END_DATE must be present. If either is
            // missing, or the working time is unknown, this returns 0, which isMaintenanceHasEnded
            // treats as not ended.
            if (!hasRelativeMaintenanceEnd() || timeWorkedMillis == null ||
                    properties.get(MAINTENANCE_DAYS) == null || properties.get(MAINTENANCE_END_DATE) == null) {

                return 0L;
            }

            long maintenanceEndDate = (Long) properties.get(MAINTENANCE_END_DATE);
            long maintenanceEndsInByEndDate = maintenanceEndDate - System.currentTimeMillis();
            long maintenanceEndsInByTimeWorked = ((Integer) properties.get(MAINTENANCE_DAYS)) * 86400000L - timeWorkedMillis;

            // The earlier of the two limits wins: an end date 5 days away with 3 working days left
            // gives 3 days in milliseconds.
            return Math.min(maintenanceEndsInByEndDate, maintenanceEndsInByTimeWorked);
        }
    }

    /**
     * Determines if the license maintenance mode is set to anything other than <code>NONE</code>.
     */
    public boolean hasRelativeMaintenanceEnd() {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            // A missing MAINTENANCE_MODE is not NONE, so an absent entry counts as having a
            // relative maintenance end.
            return !LicensingConstants.MAINTENANCE_MODE.NONE.equals(activeProperties.get(PROPERTY.MAINTENANCE_MODE));
        }
    }

    /**
     * Get the proper 'maintenance end date' defined for the current license if is set.
     */
    public Long getMaintenanceEndDate() {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            // When the maintenance mode is NONE, this returns null even if an end date is stored.
            return hasRelativeMaintenanceEnd() ? (Long) activeProperties.get(MAINTENANCE_END_DATE) : null;
        }
    }

    /**
     * Update the working time property.
     *
     * @param timeWorkedMillis      time worked in milliseconds.
     */
    public void updateWorkingTime(Long timeWorkedMillis) {
        // This is written without PROPERTIES_ACCESS_LOCK, which guards only the map access.
        this.timeWorkedMillis = timeWorkedMillis;
    }

    /**
     * Updates restore counter value.
     */
    public void updateRestoreCounter(int counter) {
        restoreCounter = counter;
    }

    /**
     * Retrieves restore counter value.
     */
    public int getRestoreCounter() {
        return restoreCounter;
    }

    /**
     * In case when limited mode is confirmed - qualifies <code>activeProperties</code> to denote limited mode of the product.
     *
     * @param limitedMode       indicator that the limited mode is activated and properties should be updated.
     */
    public void updateLimitedModeProps(boolean limitedMode) {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            // Only false values are written. Calling with false leaves earlier restrictions in
            // place, and restoring them needs a fresh map.
            if (properties != null && limitedMode) {
                properties.put(JOB_CAN_CREATE_BACKUP, false);
                properties.put(JOB_CAN_CREATE_REPLICATION, false);
                properties.put(JOB_CAN_CREATE_REAL_TIME_REPLICATION, false);
                properties.put(JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER, false);
                properties.put(JOB_CAN_CREATE_BACKUP_COPY, false);
                properties.put(JOB_CAN_CREATE_SITE_RECOVERY, false);
                properties.put(GROUP_CAN_CREATE, false);
                properties.put(JOB_CAN_CREATE_TAPE, false);
                properties.put(CONFIGURATION_CAN_CREATE_TAPE, false);
                properties.put(DASH_CAN_MASS_RUN, false);
                properties.put(DASH_CAN_MASS_STOP, false);
                properties.put(JOB_CAN_RUN_SCHEDULED, false);
                properties.put(REPORT_CAN_CREATE, false);
                properties.put(JOB_USE_REPORTING, false);
                properties.put(REPORT_HISTORIC_CAN_CREATE, false);
                properties.put(REPORT_APTARE_CAN_CREATE, false);
                properties.put(TENANT_CAN_CREATE, false);
                properties.put(TENANT_CAN_DELETE, false);
                properties.put(TENANT_CAN_EDIT, false);
                properties.put(TENANT_CAN_CLONE, false);
                properties.put(ACTIVITY_CAN_START, false);
                properties.put(ACTIVITY_CAN_STOP, false);
                properties.put(ACTIVITY_CAN_REMOVE, false);
                properties.put(BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE, false);
                properties.put(SELF_BACKUP_CAN_START, false);
                properties.put(SELF_BACKUP_CAN_STOP, false);
                properties.put(SYS_CAN_USE_AUTO_UPDATE, false);
                properties.put(DIRECT_CONNECT_CAN_USE, false);
                properties.put(ALLOW_CALL_TO_MOTHERSHIP, false);
                properties.put(JOB_CAN_MERGE, false);
                properties.put(JOB_USE_PRIORITY, false);
                properties.put(JOB_USE_MALWARE_DETECTION, false);
                properties.put(EXTERNAL_DATABASE_CAN_USE, false);
            }
        }
    }

    /**
     * Update the 'perpetual with subscription limited mode' properties and confirm if the 'perpetual with subscription limited mode' has been detected.
     * Detection confirmation can be used in further processing to trigger some action once on the detection.
     *
     * @param perpetualWithSubscriptionLimitedMode      indicator if the current 'perpetual with subscription limited mode';
     * @return                                          <code>true</code> in case when the limited mode is activated for the first time
     *                                                  (it denotes the first transition of state at the time) and O.W. returns <code>false</code>.
     */
    public boolean updatePerpetualWithSubscriptionLimitedModeProps(boolean perpetualWithSubscriptionLimitedMode) {
        // Properties are rewritten and true is returned only on a false-to-true transition. Any
        // call with false, or with a null map, clears the flag, so the next activation rewrites
        // and reports again.
        synchronized (PROPERTIES_ACCESS_LOCK) {
            Map<PROPERTY, Object> properties = activeProperties;

            if (properties != null && perpetualWithSubscriptionLimitedMode) {
                if (!perpetualWithSubscriptionLimitedModeActivated) {
                    // perform changes;
                    properties.put(JOB_CAN_CREATE_OFFICE365, false);
                    properties.put(INVENTORY_CAN_CREATE_OFFICE365, false);
                    properties.put(OFFICE365_RECOVERY_CAN_OLR, false);

                    perpetualWithSubscriptionLimitedModeActivated = true;
                    return true;
                }

            } else {
                perpetualWithSubscriptionLimitedModeActivated = false;
            }

            return false;
        }
    }

    /**
     * Returns the limit mode (VM or Socket) from 'TARGET_LIMIT_MODE' for this instance of LicensingState; VM by default.
     */
    public LIMIT_MODE getLicenseUnitLimitType() {
        return getProperty(TARGET_LIMIT_MODE, VM);
    }

    /**
     * Get number of workloads which can be added for protection. It depends on license 'type' Socket or Vms.
     *
     * @return integer value for the limit of workloads defined by provided properties;
     *          O.W. <code>null</code> in case when the state is considered as <code>unlimited</code>;
     */
    public Integer getLicenseUnitLimitValue() {
        LIMIT_MODE limitMode = getLicenseUnitLimitType();

        // Any limit mode other than SOCKET, including the VM default, reads the VM counts.
        return getProperty(SOCKET.equals(limitMode) ? SOCKET_COUNT : VM_COUNT, null);
    }

    public Integer getLicenseUnitLimitValueForRtr() {
        LIMIT_MODE limitMode = getLicenseUnitLimitType();

        return getProperty(SOCKET.equals(limitMode) ? SOCKET_COUNT_FOR_RTR : VM_COUNT_FOR_RTR, null);
    }

    public Integer getProtectedVmsLimitValue() {
        LIMIT_MODE limitMode = getLicenseUnitLimitType();

        // The protected VM count applies only in socket mode. In VM mode this returns null.
        return SOCKET.equals(limitMode) ? getProperty(PROTECTED_VM_COUNT, null) : null;
    }

    public Integer getProtectedVmsLimitValueForRtr() {
        LIMIT_MODE limitMode = getLicenseUnitLimitType();

        // Same rule as getProtectedVmsLimitValue, using the RTR-specific count.
        return SOCKET.equals(limitMode) ? getProperty(PROTECTED_VM_COUNT_FOR_RTR, null) : null;
    }

    /**
     * Get the socket limit value which could be not relative to the currently installed license.
     *
     * @return max allowed number for socket-based workloads (<code>null</code> in case when default state is considered as unlimited).
     */
    public Integer getLicenseSocketLimitValue() {
        return getProperty(SOCKET_COUNT, null);
    }

    /**
     * Get the VM limit value which could be not relative to the currently installed license.
     *
     * @return max allowed number for VM-based workloads (<code>null</code> in case when default state is considered as unlimited).
     */
    public Integer getLicenseVmLimitValue() {
        return getProperty(VM_COUNT, null);
    }

    /**
     * Get the socket limit value which could be not relative to the currently installed license.
     *
     * @return max socket limit for the license's restriction including 'for Rtr' (<code>null</code> in case when default state is considered as unlimited).
     */
    public Integer getLicenseSocketLimitValueForRtr() {
        return getProperty(SOCKET_COUNT_FOR_RTR, null);
    }

    /**
     * Get the VM limit value which could be not relative to the currently installed license.
     *
     * @return max Vm limit for the license's restriction including 'for Rtr' (<code>null</code> in case when default state is considered as unlimited).
     */
    public Integer getLicenseVmLimitValueForRtr() {
        return getProperty(VM_COUNT_FOR_RTR, null);
    }

    public Integer getLicenseEc2InstanceUnitLimitValue() {
        return getProperty(EC2_INSTANCE_COUNT, null);
    }

    public Integer getLicensePhysicalServerUnitLimitValue() {
        return getProperty(PHYSICAL_SERVER_COUNT, null);
    }

    public Integer getLicensePhysicalWorkstationUnitLimitValue() {
        return getProperty(PHYSICAL_WORKSTATION_COUNT, null);
    }

    public Integer getLicenseOffice365UserUnitLimitValue() {
        return getProperty(OFFICE365_USER_COUNT, null);
    }

    public Integer getLicenseOracleDatabaseUnitLimitValue() {
        return getProperty(ORACLE_DATABASE_COUNT, null);
    }

    public Long getLicenseNasUnitLimitValue() {
        return getProperty(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE, null);
    }

    /**
     * This returns the live map, and changes made through it bypass PROPERTIES_ACCESS_LOCK.
     */
    public Map<PROPERTY, Object> getActiveProperties() {
        return activeProperties;
    }

    public DateTime getLicenseInstallDate() {
        return licenseInstallDate;
    }

    public ProductLicense getLicense() {
        return license;
    }

    public Long getTimeWorkedMillis() {
        return timeWorkedMillis;
    }

    public TYPE getLicenseType() {
        return type;
    }

    public PURPOSE getLicensePurpose() {
        return purpose;
    }

    public VENDOR getLicenseVendor() {
        return vendor;
    }

    /**
     * Determines whether the state has some license object installed or not.
     */
    public boolean hasLicenseInstalled() {
        return license != null;
    }

    /**
     * Flag shows whether the 'MED' (maintenance end date) rules should be enforced for the installed license.
     *
     * @return <code>true</code> if a license is installed and the 'MED' rules apply to it;
     */
    public boolean shouldEnforceMed() {
        return (license != null) && LicensingUtils.shouldEnforceMed(license.getUuid());
    }

    public boolean shouldEnforceWorkloadCompatibility() {
        // A missing license passes a null owner together with the null type and purpose.
        String licenseOwner = license == null ? null : license.getOwnerName();
        return LicensingUtils.shouldEnforceWorkloadCompatibility(type, purpose, licenseOwner);
    }

    public boolean isWorkloadLicense() {
        synchronized (PROPERTIES_ACCESS_LOCK) {
            return LicensingUtils.isWorkloadLicense(activeProperties);
        }
    }

    public boolean isPerpetualWithSubscriptionLimitedModeActivated() {
        return perpetualWithSubscriptionLimitedModeActivated;
    }
}
