/*
 * Builds a LicensingState from a license together with either a stored status or a hive state,
 * deciding whether the install date and worked time carry over or start fresh. Both public methods
 * follow the same order. They first settle the install date and worked time, then pass an empty
 * property map to the LicensingState constructor. They then fill that map in place through
 * readLicenseProperties, which turns each raw license value into a typed Boolean, Integer, Long or
 * enum and applies defaults and overrides. Finally postProcessLicenseState settles limited mode,
 * optionally taking it from the master tenant's state.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.MAINTENANCE_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.company.product.api.licensing.LicensingUtils.calculateMaintenanceEndDateAndDays;
import static com.company.product.api.licensing.LicensingUtils.prettyVersionReleasedDateMap;
import static com.company.product.api.licensing.LicensingUtils.resolveType;
import static com.company.product.api.licensing.LicensingUtils.resolveValue;

@Component
public class LoadStateOperation {

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    /**
     * Number of PROPERTY constants, used as the initial capacity of the map that gets one entry
     * per handled property.
     */
    private static final int LICENSE_PROPERTY_COUNT = LicensingConstants.PROPERTY.values().length;

    /**
     * Worked time and install date come from the status only when a status exists and either there
     * is no license or the license uuid equals the status's license uuid. Otherwise worked time is
     * 0 and the install date is now, or null without a license. Example: a status recorded for
     * uuid A with a license of uuid B gives worked time 0 and install date now.
     */
    public LicensingState loadFromState(@N LicensingStatus status, @N ProductLicense license, LicensingState masterTenantState) {
        Map<PROPERTY, Object> activeProperties = new HashMap<>(LICENSE_PROPERTY_COUNT);
        long timeWorkedMillis = 0L;
        DateTime licenseInstallDate;
        // By short-circuit, a non-null status with a null license goes to the else branch and
        // keeps the status's time and date.
        if (status == null || (license != null && !license.getUuid().equals(status.getLicenseUuid()))) {
            licenseInstallDate = license == null ? null : DatetimeUtils.getCurrentDatetime();
        } else {
            timeWorkedMillis = status.getWorkTime();
            licenseInstallDate = status.getLicenseInstallDate();
        }
        LicensingState licensingState = new LicensingState(license, licenseInstallDate, timeWorkedMillis, activeProperties);
        readLicenseProperties(activeProperties, license);
        // masterTenantState is only consulted in multitenancy mode, where it can switch limited
        // mode on.
        postProcessLicenseState(licensingState, masterTenantState);
        return licensingState;
    }

    /**
     * Only a trial license whose uuid matches the hive state's uuid resumes the hive's worked time
     * and install date. Every other case uses the caller's timeWorked, or 0 when that is null,
     * with an install date of now.
     */
    public LicensingState loadFromHive(@N HiveLicensingState hiveState, @N ProductLicense license, @N Long timeWorked) {
        Map<PROPERTY, Object> activeProperties = new HashMap<>(40);
        long timeWorkedMillis = 0L;
        DateTime licenseInstallDate = license != null ? DatetimeUtils.getCurrentDatetime() : null;
        if (hiveState == null || license == null || !license.isTrial() || !license.getUuid().equals(hiveState.getLicenseUuid())) {
            if (timeWorked != null) {
                timeWorkedMillis = timeWorked;
            }
        } else {
            // A null or non-positive hive time becomes 0, so -5 gives 0 and 1200 gives 1200.
            timeWorkedMillis = hiveState.getTimeWorked() != null && hiveState.getTimeWorked() > 0 ? hiveState.getTimeWorked() : 0L;
            // Without a hive install date, the current time set above stays.
            if (hiveState.getInstallDate() != null) {
                licenseInstallDate = hiveState.getInstallDate();
            }
        }
        LicensingState licensingState = new LicensingState(license, licenseInstallDate, timeWorkedMillis, activeProperties);
        readLicenseProperties(activeProperties, license);
        // No master tenant state is passed here, so limited mode comes only from this state.
        postProcessLicenseState(licensingState, null);
        return licensingState;
    }

    /**
     * Limited mode is the state's own value unless multitenancy is enabled and the master tenant
     * is limited, in which case it becomes true. The master tenant can therefore switch limited
     * mode on but never off.
     */
    private void postProcessLicenseState(LicensingState dto, LicensingState masterTenantState) {
        boolean limitedMode = dto.isLimitedMode();
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && masterTenantState != null && masterTenantState.isLimitedMode()) {
            limitedMode = masterTenantState.isLimitedMode();
        }
        alerter.l7info("services.licensing.postprocess.limited.mode", limitedMode, dto.isPerpetualWithSubscriptionLimitedMode(), String.valueOf(dto.getTimeWorkedMillis()), String.valueOf(dto.getMaintenanceEndsIn()));
        dto.updateLimitedModeProps(limitedMode);
    }

    /**
     * Resolves the license type once, then resolves and converts every PROPERTY constant in enum
     * order. A null license leaves the map empty, and the map-wide adjustments after the loop are
     * skipped too. Later steps override values from the loop: per-version maintenance, the VM
     * limit mode zeroing and the forced two-factor flag.
     */
    private void readLicenseProperties(Map<PROPERTY, Object> properties, @N ProductLicense license) {
        if (license == null) {
            return;
        }
        // The resolved type is passed to every resolveValue call and also decides a few defaults
        // below.
        TYPE licenseType = resolveType(license.getRawType(), license.getProperties());
        for (PROPERTY property : PROPERTY.values()) {
            String value = resolveValue(licenseType, property, license.getProperties());
            switch (property) {
                case JOB_CAN_CREATE:
                case GROUP_CAN_CREATE:
                case JOB_CAN_EDIT:
                case JOB_CAN_RUN_ADHOC:
                case JOB_CAN_RUN_SCHEDULED:
                case JOB_CAN_ENABLE:
                case JOB_CAN_DELETE:
                case JOB_CAN_CREATE_BACKUP:
                case JOB_CAN_CREATE_RECOVERY:
                case JOB_CAN_CREATE_REPLICA_FAILOVER:
                case JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER:
                case JOB_CAN_CREATE_FLASH_VM_BOOT:
                case JOB_CAN_CREATE_BACKUP_COPY:
                case JOB_CAN_CREATE_SITE_RECOVERY:
                case JOB_CAN_CREATE_TAPE:
                case JOB_CAN_CREATE_TAPE_RECOVERY_VM:
                case JOB_CAN_CREATE_AWS:
                case JOB_CAN_CREATE_VMWARE:
                case JOB_CAN_CREATE_HYPER_V:
                case JOB_CAN_CREATE_PHYSICAL:
                case JOB_CAN_CREATE_NUTANIX:
                case JOB_CAN_CREATE_OFFICE365:
                case JOB_CAN_CREATE_ORACLE_DATABASE:
                case JOB_CAN_CREATE_VCLOUD:
                case JOB_CAN_CREATE_NAS:
                case JOB_CAN_CREATE_PROXMOX:
                case JOB_USE_SCHEDULE:
                case JOB_USE_TRIGGER_SCHEDULE:
                case JOB_USE_CBT:
                case JOB_USE_COMPRESSION:
                case JOB_USE_ENCRYPTION:
                case JOB_USE_MALWARE_DETECTION:
                case JOB_USE_THIN_DISKS:
                case JOB_USE_APP_AWARE:
                case JOB_USE_TRANSPORT_MODE:
                case JOB_USE_LAST_N_RP:
                case JOB_USE_LAST_DAYS_RP:
                case JOB_USE_RUN_IMMEDIATELY:
                case JOB_USE_POWER_ON_RECOVERED_VM:
                case JOB_USE_GENERATE_MAC_ADDRESS:
                case JOB_USE_REPORTING:
                case JOB_USE_DIFFERENTIAL_DATA_TRANSFER:
                case JOB_USE_BACKUP_SEEDING:
                case JOB_USE_VM_SEEDING:
                case JOB_USE_LU_SOURCES:
                case JOB_USE_PRE_POST_ACTIONS:
                case JOB_USE_LOG_TRUNCATION:
                case JOB_USE_FLASH_VM_BOOT_VERIFICATION:
                case JOB_USE_CALENDAR_VIEW:
                case JOB_USE_POLICY:
                case JOB_USE_BACKUP_FROM_STORAGE_SNAPSHOT:
                case MONITORING_CAN_CREATE:
                case JOB_USE_INSTALLED_VM_AGENT:
                case JOB_USE_FILE_INDEXING:
                case JOB_USE_BACKUP_ENCRYPTION:
                case REPORT_CAN_CREATE:
                case REPORT_HISTORIC_CAN_CREATE:
                case REPORT_APTARE_CAN_CREATE:
                case SYS_CAN_USE_CLI:
                case SYS_CAN_USE_MT:
                case SYS_CAN_USE_BRANDING:
                case SYS_CAN_USE_VMWARE_FREE_ESX:
                case SYS_CAN_VERIFY_BACKUP:
                case SYS_CAN_AUTOSEND_BUNDLES:
                case SYS_CAN_USE_HTTP_API:
                case SYS_SUBSCRIPTION_MODE:
                case SYS_CAN_SKIP_SWAP:
                case SYS_CAN_SKIP_UNUSED_BLOCKS:
                case SYS_CAN_SKIP_UNALLOCATED_SPACE:
                case SYS_CAN_LIVE_CHAT:
                case SYS_CAN_USE_AUTO_UPDATE:
                case DASH_CAN_USE_GLOBAL_SEARCH:
                case DASH_CAN_MASS_RUN:
                case DASH_CAN_MASS_STOP:
                case DASH_CAN_USE_CALENDARS:
                case TENANT_CAN_CREATE:
                case TENANT_CAN_CLONE:
                case TENANT_CAN_EDIT:
                case TENANT_CAN_DELETE:
                case TENANT_CAN_ENABLE:
                case RECOVERY_CAN_FLR:
                case RECOVERY_CAN_OLR:
                case RECOVERY_CAN_VIRTUAL_MOUNT:
                case RECOVERY_CAN_EXPORT_BACKUP:
                case OFFICE365_RECOVERY_CAN_OLR:
                case INVENTORY_CAN_CREATE_AWS:
                case INVENTORY_CAN_CREATE_WASABI:
                case INVENTORY_CAN_CREATE_VMWARE:
                case INVENTORY_CAN_CREATE_HYPER_V:
                case INVENTORY_CAN_CREATE_PHYSICAL:
                case INVENTORY_CAN_CREATE_NUTANIX:
                case INVENTORY_CAN_CREATE_OFFICE365:
                case INVENTORY_CAN_CREATE_ORACLE_DATABASE:
                case INVENTORY_CAN_CREATE_HPE3PAR:
                case INVENTORY_CAN_CREATE_HPE_NIMBLE:
                case INVENTORY_CAN_CREATE_HPE_ALLETRA_9000:
                case INVENTORY_CAN_CREATE_HPE_ALLETRA_5000_6000:
                case INVENTORY_CAN_CREATE_HPE_PRIMERA:
                case INVENTORY_CAN_CREATE_HPE_ALLETRA_MP_B10000:
                case INVENTORY_CAN_CREATE_NETAPP:
                case INVENTORY_CAN_CREATE_VCLOUD:
                case INVENTORY_CAN_CREATE_AZURE:
                case INVENTORY_CAN_CREATE_NAS:
                case INVENTORY_CAN_CREATE_BACKBLAZE:
                case INVENTORY_CAN_CREATE_S3_COMPATIBLE:
                case INVENTORY_CAN_CREATE_PROXMOX:
                case CONFIGURATION_CAN_CREATE_TAPE:
                case AUTH_GUEST_CAN_CREATE:
                case AUTH_ALLOW_AD_INTEGRATION:
                case AUTH_ALLOW_USERS_ROLES:
                case AUTH_ALLOW_ADVANCED_USERS_ROLES:
                case SELF_BACKUP_CAN_START:
                case TWO_FACTOR_CAN_ENABLE:
                case EXTERNAL_DATABASE_CAN_USE:
                case SELF_BACKUP_CAN_STOP:
                case DIRECT_CONNECT_CAN_USE:
                case ALLOW_CALL_TO_MOTHERSHIP:
                case ALLOW_REMOTE_TENANT:
                case ALLOW_ADD_MSP:
                case JOB_CAN_MERGE:
                case JOB_USE_PRIORITY:
                case ALLOW_NEW_MSP_CONSOLE:
                case SYS_CAN_AUTOSEND_PRODUCT_USAGE_DATA:
                case BACKUP_REPOSITORY_ALLOW_CIFS:
                case BACKUP_REPOSITORY_ALLOW_NFS:
                case BACKUP_REPOSITORY_ALLOW_LOCAL:
                case BACKUP_REPOSITORY_ALLOW_AWS_EBS:
                case BACKUP_REPOSITORY_ALLOW_AWS_S3:
                case BACKUP_REPOSITORY_ALLOW_WASABI:
                case BACKUP_REPOSITORY_ALLOW_BACKBLAZE:
                case BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE:
                case BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE:
                case BACKUP_REPOSITORY_ALLOW_AZURE_BLOB:
                case BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE:
                case BACKUP_REPOSITORY_ALLOW_FEDERATED:
                    // Unset flags stay null rather than false. A set value is true only for "true"
                    // in any letter case and false for any other text.
                    properties.put(property, value == null ? null : Boolean.valueOf(value));
                    break;
                case JOB_USE_RANSOMWARE_PROOF_LOCAL_REPOSITORY:
                    // With no value, this is true for every type except BASIC. With a value, the
                    // value is parsed, so BASIC with null gives false and any other type with null
                    // gives true.
                    properties.put(property, (value == null && licenseType != TYPE.BASIC) || Boolean.parseBoolean(value));
                    break;
                case JOB_CAN_CREATE_REPLICATION:
                    // Replication is allowed when the license leaves it unset.
                    properties.put(property, value == null || Boolean.parseBoolean(value));
                    break;
                case JOB_CAN_CREATE_REAL_TIME_REPLICATION:
                    properties.put(property, value == null || Boolean.parseBoolean(value));
                    break;
                case JOB_USE_BANDWIDTH_THROTTLING:
                    // Depends only on the license type; any value in the license is ignored.
                    properties.put(property, licenseType != TYPE.BASIC);
                    break;
                case JOB_MAX_SOURCE_COUNT:
                case JOB_MAX_RP_COUNT:
                case SYS_MAX_TRANSPORTER_COUNT:
                case SYS_MAX_REPO_COUNT:
                case SYS_MAX_TENANT_COUNT:
                case VM_COUNT:
                case SOCKET_COUNT:
                case PROTECTED_VM_COUNT:
                case EC2_INSTANCE_COUNT:
                case PHYSICAL_SERVER_COUNT:
                case PHYSICAL_WORKSTATION_COUNT:
                case ORACLE_DATABASE_COUNT:
                case EXPIRATION_DAYS:
                case CHILD_TENANT_EXPIRATION_DAYS:
                case MAINTENANCE_DAYS:
                case SELF_BACKUP_RESTORE_LIMIT:
                case OFFICE365_USER_COUNT:
                case GRACE_PERIOD_DAYS:
                case VM_COUNT_FOR_RTR:
                case SOCKET_COUNT_FOR_RTR:
                case PROTECTED_VM_COUNT_FOR_RTR:
                    // Unset counts stay null. A non-numeric value makes Integer.valueOf throw
                    // NumberFormatException, which is not caught here and ends the whole load.
                    properties.put(property, value == null ? null : Integer.valueOf(value));
                    break;
                case VM_COUNT_FOR_MONITORING:
                case SOCKET_COUNT_FOR_MONITORING:
                    /*monitoring count falls back to the vm(socket) count
                     if monitoring is allowed but the license sets no monitoring count*/
                    String canCreateMon = resolveValue(licenseType, PROPERTY.MONITORING_CAN_CREATE, license.getProperties());
                    // The fallback applies only when monitoring is allowed and neither monitoring
                    // count key is present in the raw properties. If one of the two keys is set,
                    // both use their own values. Example: monitoring allowed, VM_COUNT of 10 and
                    // no monitoring keys give a VM_COUNT_FOR_MONITORING of 10.
                    if (canCreateMon != null && Boolean.valueOf(canCreateMon)) {
                        if (!license.getProperties().containsKey(PROPERTY.VM_COUNT_FOR_MONITORING.toString())
                                && !license.getProperties().containsKey(PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString())) {
                            String monValue = null;
                            if (PROPERTY.VM_COUNT_FOR_MONITORING.equals(property)) {
                                monValue = resolveValue(licenseType, PROPERTY.VM_COUNT, license.getProperties());
                            } else {
                                monValue = resolveValue(licenseType, PROPERTY.SOCKET_COUNT, license.getProperties());
                            }
                            properties.put(property, monValue == null ? null : Integer.valueOf(monValue));
                            // Skips the generic parse below so the fallback value is kept.
                            break;
                        }
                    }
                    properties.put(property, value == null ? null : Integer.valueOf(value));
                    break;
                case TOTAL_NAS_SIZE:
                    // Unlike the integer counts, a malformed size becomes 0 instead of failing. A
                    // null value also throws inside parseLong and is caught, but it is stored as
                    // null. Example: "abc" gives 0L, while no value gives null.
                    long size = 0;
                    try {
                        size = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        //do nothing
                    }
                    properties.put(property, value == null ? null : Long.valueOf(size));
                    break;
                case MAINTENANCE_END_DATE:
                    properties.put(property, value == null ? null : Long.valueOf(value));
                    break;
                case MAINTENANCE_MODE:
                    // Requires a resolved constant name; Enum.valueOf throws NullPointerException
                    // for null and IllegalArgumentException for an unknown name.
                    properties.put(property, MAINTENANCE_MODE.valueOf(value));
                    break;
                case EXPIRATION_DATE:
                case CHILD_TENANT_EXPIRATION_DATE:
                    properties.put(property, value == null ? null : Long.valueOf(value));
                    break;
                case TARGET_LIMIT_MODE:
                    // Defaults to VM when unset, which leads into the VM-mode adjustments after
                    // the loop.
                    properties.put(property, value == null ? LIMIT_MODE.VM : LIMIT_MODE.valueOf(value));
                    break;
                case ACTIVITY_CAN_START:
                case ACTIVITY_CAN_STOP:
                case ACTIVITY_CAN_REMOVE:
                    properties.put(property, value == null ? null : Boolean.valueOf(value));
                    break;
                default:
                    // Properties without a case get no map entry, only a warning.
                    alerter.l7warn("services.licensing.unknown.license.property", property);
            }
        }
        // Runs after the loop so that in per-version mode the computed end date and days replace
        // the values parsed from the license. The computation is based on the license's product
        // version.
        MAINTENANCE_MODE maintenanceMode = (MAINTENANCE_MODE) properties.get(PROPERTY.MAINTENANCE_MODE);
        if (MAINTENANCE_MODE.PER_VERSION.equals(maintenanceMode)) {
            alerter.l7info("services.licensing.embedded.product.version.released.dates", prettyVersionReleasedDateMap());
            Pair<String, String> result = calculateMaintenanceEndDateAndDays(license.getProductVersion());
            // A null part of the computed pair is stored as null.
            properties.put(PROPERTY.MAINTENANCE_END_DATE, result.getOne() == null ? null : Long.valueOf(result.getOne()));
            properties.put(PROPERTY.MAINTENANCE_DAYS, result.getTwo() == null ? null : Integer.valueOf(result.getTwo()));
        }
        // Never null here, because the TARGET_LIMIT_MODE case always stores a value, VM when
        // unset.
        LIMIT_MODE limitMode = (LIMIT_MODE) properties.get(PROPERTY.TARGET_LIMIT_MODE);
        if (limitMode.equals(LIMIT_MODE.VM)) {
            Integer vmCount = (Integer) properties.get(PROPERTY.VM_COUNT);
            Integer ec2InstanceCount = (Integer) properties.get(PROPERTY.EC2_INSTANCE_COUNT);
            Integer physicalServerCount = (Integer) properties.get(PROPERTY.PHYSICAL_SERVER_COUNT);
            Integer physicalWorkstationCount = (Integer) properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT);
            Integer oracleDatabaseCount = (Integer) properties.get(PROPERTY.ORACLE_DATABASE_COUNT);
            Long maxNasSize = (Long) properties.get(PROPERTY.TOTAL_NAS_SIZE);
            // The zeroing happens only when all six are unset. If any one of them is set, the
            // others keep their parsed values, including null.
            if (vmCount == null && ec2InstanceCount == null && physicalServerCount == null && physicalWorkstationCount == null && oracleDatabaseCount == null && maxNasSize == null) {
                // VM_COUNT stays null; the other counts are set to zero
                properties.put(PROPERTY.EC2_INSTANCE_COUNT, 0);
                properties.put(PROPERTY.PHYSICAL_SERVER_COUNT, 0);
                properties.put(PROPERTY.PHYSICAL_WORKSTATION_COUNT, 0);
                properties.put(PROPERTY.ORACLE_DATABASE_COUNT, 0);
                properties.put(PROPERTY.TOTAL_NAS_SIZE, 0L);
            }
            // In VM mode the socket counts are always 0, whatever the license says. This also
            // overwrites the monitoring fallback computed from SOCKET_COUNT.
            properties.put(PROPERTY.SOCKET_COUNT, 0);
            properties.put(PROPERTY.SOCKET_COUNT_FOR_RTR, 0);
            properties.put(PROPERTY.SOCKET_COUNT_FOR_MONITORING, 0);
        }

        // Two-factor is always enabled, overriding the license value read in the loop.
        properties.put(PROPERTY.TWO_FACTOR_CAN_ENABLE, true);
    }

}
