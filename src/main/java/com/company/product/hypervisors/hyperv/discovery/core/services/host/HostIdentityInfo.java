/*
 * Holds six identity strings of a discovered host, all fixed at construction. getIdentityPoints
 * compares five of them with a stored HypervHost; name is not one of them. Each matching attribute
 * adds its weight from HYPERV_HOST_ATTR to a total and is recorded in a map, and the response
 * carries both. The version counts only when neither side is unknown.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.i18n.RenderingUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Identity attributes of a discovered Hyper-V host. They are compared against a stored host, and
 * the result is a score of how likely both are the same machine.
 */
public class HostIdentityInfo {

    /**
     * Not used in scoring; it is only kept and printed.
     */
    private final String name;
    private final String uuid;
    private final String biosGuid;
    private final String serviceTag;
    private final String hostname;
    private final String version;

    public HostIdentityInfo(String name, String uuid, String biosGuid, String serviceTag, String hostname, String version) {
        this.name = name;
        this.uuid = uuid;
        this.biosGuid = biosGuid;
        this.serviceTag = serviceTag;
        this.hostname = hostname;
        this.version = version;
    }

    /**
     * Adds the attribute weight for each attribute that matches the given host. The map records
     * which attributes matched, keyed by attribute name.
     */
    public IdentityPointsCalculationResponse getIdentityPoints(HypervHost hypervHost) {
        int points = 0;
        // The capacity of 5 covers the most attributes that can be recorded, one per compared
        // attribute.
        Map<String, Integer> values = new HashMap<>(5);

        // Each attribute writes its own key, so no match overwrites another and the order of the
        // calls does not change the sum. For example, if only the BIOS GUID and the hostname
        // match, points is the sum of those two weights and the map holds two entries.
        points += add(values, HypervConstants.HYPERV_HOST_ATTR.BIOS_GUID, biosGuid, hypervHost.getBiosGuid());
        points += add(values, HypervConstants.HYPERV_HOST_ATTR.UUID, uuid, hypervHost.getUuid());
        points += add(values, HypervConstants.HYPERV_HOST_ATTR.SERVICE_TAG, serviceTag, hypervHost.getServiceTag());
        points += add(values, HypervConstants.HYPERV_HOST_ATTR.HOSTNAME, hostname, hypervHost.getHostname());
        // An unknown version ("0") on either side never counts as a match.
        if (!HypervHost.VERSION_UNKNOWN.equals(version) && !HypervHost.VERSION_UNKNOWN.equals(hypervHost.getVersion())) {
            points += add(values, HypervConstants.HYPERV_HOST_ATTR.VERSION, version, hypervHost.getVersion());
        }

        return new IdentityPointsCalculationResponse(points, values);
    }

    /**
     * A null or empty value on either side counts as a mismatch, so two missing values never add
     * points. Text is compared ignoring case, as Windows reports names and GUIDs in either case.
     */
    private static int add(Map<String, Integer> values, HypervConstants.HYPERV_HOST_ATTR attr, String mine, String theirs) {
        // Only the local value is checked for empty. An empty stored value against a non-empty
        // local one already fails equalsIgnoreCase.
        if (mine == null || mine.isEmpty() || theirs == null || !mine.equalsIgnoreCase(theirs)) {
            return 0;
        }
        // The key is the enum constant's name, so a BIOS GUID match is stored under "BIOS_GUID".
        values.put(attr.name(), attr.getWeight());
        return attr.getWeight();
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public String getHostname() {
        return hostname;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // The uuid, BIOS GUID and service tag pass through RenderingUtils before printing, while
        // name, hostname and version print as they are. Each field after the first starts on a new
        // line.
        return "HostIdentityInfo{" +
                "name='" + name + '\'' +
                ",\n uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ",\n biosGuid='" + RenderingUtils.obfuscate(biosGuid) + '\'' +
                ",\n serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' +
                ",\n hostname='" + hostname + '\'' +
                ",\n version='" + version + '\'' +
                '}';
    }
}
