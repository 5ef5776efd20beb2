/*
 * Static helpers that turn license text into enum constants and property values, and decide
 * whether a license or licensing state counts everything as workloads against one VM count. They
 * also convert workstation counts and NAS byte sizes into workload counts, and apply the
 * maintenance end date to the running product version. Type, purpose and vendor lookups all go
 * through findByName, so they match constant names while ignoring case and surrounding spaces. The
 * maintenance methods read the running version from VersionService, so their results depend on the
 * product they run in as well as on their arguments. No state is kept between calls.
 */
package com.company.product.api.licensing;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.PURPOSE;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingConstants.VENDOR;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Rules of the licensing state that do not depend on a tenant: how the text of a license is
 * resolved into types and property values, what a workload license is, how workstations and NAS
 * data are counted as workloads, and when the maintenance end date (MED) applies.
 */
public final class LicensingUtils {

    /**
     * Physical workstations count as one workload per this many workstations, rounded up.
     */
    public static final int PHYSICAL_WORKSTATIONS_PER_WORKLOAD = 3;

    /**
     * NAS data counts as one workload per this many bytes (1 TiB).
     */
    public static final long NAS_BYTES_PER_WORKLOAD = 1024L * 1024L * 1024L * 1024L;

    /**
     * Version parts compared when a per-version license is matched with a product version, as in
     * major.minor.
     */
    private static final int VERSION_PARTS = 2;

    /**
     * Private because the class holds only static members and is never instantiated.
     */
    private LicensingUtils() {
    }

    // ------------------------------------------------------------------------
    // license text
    // ------------------------------------------------------------------------

    /**
     * The type named by the license, matched by constant name ignoring case; null when the
     * license names no type or one this product does not know.
     */
    public static TYPE resolveType(String rawType, Map<String, String> properties) {
        // Matching trims the text and ignores case, so " trial " resolves to TRIAL; text that
        // matches no constant gives null rather than the exception Enum.valueOf would throw.
        return findByName(TYPE.class, rawType);
    }

    public static TYPE resolveType(ProductLicense license) {
        // A null license gives null rather than a NullPointerException, so callers can pass an
        // absent license straight through.
        return license == null ? null : resolveType(license.getRawType(), license.getProperties());
    }

    public static PURPOSE resolvePurpose(String rawPurpose) {
        // Same lookup as resolveType: case and surrounding spaces are ignored, and null or unknown
        // text gives null.
        return findByName(PURPOSE.class, rawPurpose);
    }

    public static VENDOR resolveVendor(String rawVendor) {
        // Null or unknown vendor text gives null, never an exception.
        return findByName(VENDOR.class, rawVendor);
    }

    /**
     * The text of a property in the license, keyed by the property name. A property the license
     * leaves out takes the property's default value, which may be null.
     */
    public static String resolveValue(TYPE licenseType, PROPERTY property, Map<String, String> properties) {
        // The text map is keyed by the constant's toString(), not name(); a null map behaves like
        // an empty one.
        String value = properties == null ? null : properties.get(property.toString());
        // A value present in the map wins even when it is empty text; only a missing key or a null
        // value falls back to the default.
        return value != null ? value : property.getDefaultValue();
    }

    /**
     * A property of a typed property map, or the default value when the map holds none.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProperty(Map<PROPERTY, Object> properties, PROPERTY property, T defaultValue) {
        Object value = properties == null ? null : properties.get(property);
        // The cast is unchecked, so a stored value of a type other than the caller's T is not
        // caught here and fails only where the caller uses it, with a ClassCastException; a stored
        // null, like a missing key, gives the default.
        return value != null ? (T) value : defaultValue;
    }

    // ------------------------------------------------------------------------
    // workloads
    // ------------------------------------------------------------------------

    /**
     * A workload license counts virtual machines (VM mode) and sets a VM count, while setting no
     * limit of its own for EC2 instances, physical servers and workstations, Oracle databases and
     * NAS data: those are all counted as workloads against the one VM count.
     */
    public static boolean isWorkloadLicense(LIMIT_MODE limitMode, Integer vmLimit, Integer ec2InstanceLimit,
                                            Integer physicalServerLimit, Integer physicalWorkstationLimit,
                                            Integer oracleDatabaseLimit, Long nasSizeLimit) {
        // Example: VM mode with VM_COUNT 10 and every other limit null is a workload license, but
        // adding a physical server count of 5 makes it not one; a null vmLimit is never a workload
        // license, even in VM mode.
        return LIMIT_MODE.VM == limitMode && vmLimit != null
                && ec2InstanceLimit == null && physicalServerLimit == null && physicalWorkstationLimit == null
                && oracleDatabaseLimit == null && nasSizeLimit == null;
    }

    /**
     * isWorkloadLicense for the typed properties of a licensing state; a missing limit mode is VM.
     */
    public static boolean isWorkloadLicense(Map<PROPERTY, Object> properties) {
        // No properties means no licensing state, which is never a workload license.
        if (properties == null) {
            return false;
        }
        // Read through getProperty, so a stored null mode also falls back to VM; the text variant
        // below treats a missing mode differently.
        LIMIT_MODE limitMode = getProperty(properties, PROPERTY.TARGET_LIMIT_MODE, LIMIT_MODE.VM);
        // The count limits are cast to Integer and TOTAL_NAS_SIZE to Long, so the map must hold
        // those boxed types for these keys or this call throws ClassCastException.
        return isWorkloadLicense(limitMode,
                (Integer) properties.get(PROPERTY.VM_COUNT),
                (Integer) properties.get(PROPERTY.EC2_INSTANCE_COUNT),
                (Integer) properties.get(PROPERTY.PHYSICAL_SERVER_COUNT),
                (Integer) properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT),
                (Integer) properties.get(PROPERTY.ORACLE_DATABASE_COUNT),
                (Long) properties.get(PROPERTY.TOTAL_NAS_SIZE));
    }

    /**
     * isWorkloadLicense for the text properties of a license file; as when a license is installed,
     * a missing limit mode is SOCKET.
     */
    public static boolean isWorkloadLicense2(Map<String, String> properties) {
        // No properties means no license file content, which is never a workload license.
        if (properties == null) {
            return false;
        }
        // A missing key leaves limitMode null, which never equals "VM" and so gives false; the
        // comparison is case-sensitive, unlike findByName, so "vm" does not match.
        String limitMode = properties.get(PROPERTY.TARGET_LIMIT_MODE.toString());
        // Only presence is checked: a VM_COUNT of any text counts as set, and any other limit key
        // that is present, whatever its value, rules the license out.
        return LIMIT_MODE.VM.name().equals(limitMode)
                && properties.get(PROPERTY.VM_COUNT.toString()) != null
                && properties.get(PROPERTY.EC2_INSTANCE_COUNT.toString()) == null
                && properties.get(PROPERTY.PHYSICAL_SERVER_COUNT.toString()) == null
                && properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString()) == null
                && properties.get(PROPERTY.ORACLE_DATABASE_COUNT.toString()) == null
                && properties.get(PROPERTY.TOTAL_NAS_SIZE.toString()) == null;
    }

    /**
     * Workloads for a number of physical workstations, rounded up: with 3 per workload, 1 to 3
     * workstations are 1 workload and 4 are 2. Null counts as none.
     */
    public static int convertPhysicalWorkstationsToWorkloads(Integer physicalWorkstations) {
        // Zero and negative counts also give 0, so the formula below only sees positive numbers.
        if (physicalWorkstations == null || physicalWorkstations <= 0) {
            return 0;
        }
        // Ceiling division by adding the divisor minus one: 4 workstations give (4 + 2) / 3 = 2, 3
        // give 5 / 3 = 1, and 1 gives 3 / 3 = 1.
        return (physicalWorkstations + PHYSICAL_WORKSTATIONS_PER_WORKLOAD - 1) / PHYSICAL_WORKSTATIONS_PER_WORKLOAD;
    }

    /**
     * Workloads for a NAS data size in bytes. Used data is rounded up, so any data counts as at
     * least one workload; a limit is rounded down, so only whole workloads are granted. Null
     * counts as none.
     */
    public static Integer convertNasToWorkloads(Long nasSize, boolean roundUp) {
        // Zero and negative sizes give 0 workloads whether rounding up or down.
        if (nasSize == null || nasSize <= 0) {
            return 0;
        }
        // Integer division rounds down, so 1.5 TiB gives 1 here.
        long workloads = nasSize / NAS_BYTES_PER_WORKLOAD;
        // Only a remainder adds a workload: exactly 2 TiB stays 2, while 1.5 TiB becomes 2 when
        // rounding up and stays 1 otherwise.
        if (roundUp && nasSize % NAS_BYTES_PER_WORKLOAD != 0) {
            workloads++;
        }
        // Capped at Integer.MAX_VALUE, so the narrowing cast to int never wraps to a negative
        // number.
        return (int) Math.min(workloads, Integer.MAX_VALUE);
    }

    /**
     * The uuids of the licensed unit identifiers; a null collection gives an empty set.
     */
    public static Set<String> collectLidSet(Collection<LicensedUnitIdentifier> identifiers) {
        // A set, so identifiers with the same uuid collapse into one entry, and the input order is
        // not kept.
        Set<String> lids = new HashSet<>();
        if (identifiers != null) {
            for (LicensedUnitIdentifier identifier : identifiers) {
                lids.add(identifier.toUuid());
            }
        }
        return lids;
    }

    /**
     * The hosts of a job as used hosts, in the same order.
     */
    public static Collection<UsedHostInfo> wrapHostList(Collection<JobHostInfo> hosts) {
        List<UsedHostInfo> usedHosts = new ArrayList<>();
        if (hosts != null) {
            for (JobHostInfo host : hosts) {
                // Only the identifier, socket count and update time of each job host are carried
                // into its UsedHostInfo.
                usedHosts.add(new UsedHostInfo(host.getIdentifier(), host.getSocketCount(), host.getUpdated()));
            }
        }
        return usedHosts;
    }

    // ------------------------------------------------------------------------
    // maintenance
    // ------------------------------------------------------------------------

    /**
     * Whether the maintenance end date rules apply to a license: to every installed license,
     * that is, every license with a uuid.
     */
    public static boolean shouldEnforceMed(String licenseUuid) {
        // An empty uuid counts as not installed, the same as null.
        return licenseUuid != null && !licenseUuid.isEmpty();
    }

    /**
     * A maintenance end date is invalid for a product released after it. A missing date or
     * release date is never invalid.
     */
    public static boolean isInvalidMed(Long maintenanceEndDate, Long productReleaseDate) {
        // The two dates are compared as plain numbers, so they must share a unit; equal values are
        // still valid, and only a release strictly after the end date is invalid.
        return maintenanceEndDate != null && productReleaseDate != null && productReleaseDate > maintenanceEndDate;
    }

    /**
     * Whether a replacement license must keep counting workloads when the installed one does. Trial
     * and not-for-resale licenses (by purpose, or by an owner name that says NFR) may be replaced
     * by any license; so may a state without a license.
     */
    public static boolean shouldEnforceWorkloadCompatibility(TYPE type, PURPOSE purpose, String licenseOwner) {
        // A null type is the no-license case; a trial license never requires compatibility.
        if (type == null || type == TYPE.TRIAL) {
            return false;
        }
        if (purpose == PURPOSE.NFR) {
            return false;
        }
        // The owner check is a case-sensitive substring search for the constant name NFR, so an
        // owner name containing "NFR" anywhere is exempt while "nfr" is not; a null owner leaves
        // enforcement on.
        return licenseOwner == null || !licenseOwner.contains(PURPOSE.NFR.name());
    }

    /**
     * The release dates this product knows, by short version: its own.
     */
    public static Map<String, Long> getVersionReleasedDateMap() {
        // A TreeMap keeps the entries sorted by version text, which fixes the order in which
        // prettyVersionReleasedDateMap prints them.
        Map<String, Long> dates = new TreeMap<>();
        ProductVersion version = VersionService.getProductVersion();
        // A version without a short version is left out, so the map may be empty; a null release
        // date is kept as a null value.
        if (version != null && version.getShortVersion() != null) {
            dates.put(version.getShortVersion(), version.getReleaseDate());
        }
        return dates;
    }

    /**
     * Formats the map as "version=yyyy-MM-dd" pairs joined by comma and space, with dates in UTC
     * and a null date shown as unknown; an empty map gives empty text.
     */
    public static String prettyVersionReleasedDateMap() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : getVersionReleasedDateMap().entrySet()) {
            // The separator goes before every entry but the first.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append('=')
              .append(entry.getValue() == null ? "unknown" : new DateTime(entry.getValue(), DateTimeZone.UTC).toString("yyyy-MM-dd"));
        }
        return sb.toString();
    }

    /**
     * The maintenance end date (milliseconds) and days of a per-version license issued for the
     * given product version, both as text. Maintenance covers the product versions up to the
     * licensed one (compared as major.minor): while this product is such a version, maintenance
     * has no end and both values are null. On a later version maintenance ended before this
     * version's release: the end date is one millisecond before the release date and the days
     * are 0. Without a licensed version or a known release date, both values are null.
     */
    public static Pair<String, String> calculateMaintenanceEndDateAndDays(String licensedProductVersion) {
        // The licensed version is checked against the running product's version, which comes from
        // VersionService and not from the caller.
        ProductVersion current = VersionService.getProductVersion();
        if (licensedProductVersion == null || current == null || current.getShortVersion() == null) {
            return new ImmutablePair<>(null, null);
        }
        // Only the first VERSION_PARTS parts are compared, and a result of zero or less means the
        // running version is the licensed one or older, so maintenance still covers it.
        if (VersionComparator.compare(current.getShortVersion(), licensedProductVersion, VERSION_PARTS) <= 0) {
            return new ImmutablePair<>(null, null);
        }
        Long releaseDate = current.getReleaseDate();
        if (releaseDate == null) {
            return new ImmutablePair<>(null, null);
        }
        // Example: a release date of 1000 gives the pair ("999", "0"), so the end falls just
        // before the release and isInvalidMed(999L, 1000L) reports it invalid.
        return new ImmutablePair<>(String.valueOf(releaseDate - 1), "0");
    }

    // ------------------------------------------------------------------------

    private static <E extends Enum<E>> E findByName(Class<E> type, String name) {
        // Null text matches nothing; empty or blank text also ends in null, since no constant has
        // an empty name.
        if (name == null) {
            return null;
        }
        // A linear scan over all constants, in which the first case-insensitive match wins.
        for (E constant : type.getEnumConstants()) {
            // trim runs on every comparison, so leading or trailing whitespace in license text
            // never blocks a match.
            if (constant.name().equalsIgnoreCase(name.trim())) {
                return constant;
            }
        }
        return null;
    }
}
