package com.company.product.hypervisors.proxmox.discovery.core.services.host;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.services.i18n.RenderingUtils;

import java.util.HashMap;
import java.util.Map;

public class HostIdentityInfo {

    private String name;
    private String uuid;
    private String hostname;
    private String version;

    public HostIdentityInfo(String name, String uuid, String hostname, String version) {
        this.name = name;
        this.uuid = uuid;
        this.hostname = hostname;
        this.version = version;
    }

    public IdentityPointsCalculationResponse getIdentityPoints(ProxmoxHost proxmoxHost) {
        int points = 0;
        Map<String, Integer> values = new HashMap<>(5);
        // Computed once from both sides. When either uuid is null, the uuid check below cannot
        // score, and hostname and version switch to getWeightIfHwUuidIsNotAvailable.
        boolean hwUuidIsNotAvailable = getUuid() == null || proxmoxHost.getUuid() == null;

        // areEqual is false when either value is null, so two hosts that both lack a uuid gain
        // nothing here.
        if (areEqual(getUuid(), proxmoxHost.getUuid())) {
            points += ProxmoxConstants.PROXMOX_HOST_ATTR.HW_UUID.getWeight();
            values.put(ProxmoxConstants.PROXMOX_HOST_ATTR.HW_UUID.name(), ProxmoxConstants.PROXMOX_HOST_ATTR.HW_UUID.getWeight());
        }
        if (areEqual(getHostname(), proxmoxHost.getHostname())) {
            points += hwUuidIsNotAvailable ? ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.getWeightIfHwUuidIsNotAvailable() : ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.getWeight();
            // The map stores the base getWeight() value, whichever weight was added to points
            // above.
            values.put(ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.name(),  ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.getWeight());
        }
        // A version of "0" on either side is left out of matching, so two hosts that both report
        // "0" earn no version points.
        if (!"0".equals(getVersion()) && !"0".equals(proxmoxHost.getVersion()) && areEqual(getVersion(), proxmoxHost.getVersion())) {
            points += hwUuidIsNotAvailable ? ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.getWeightIfHwUuidIsNotAvailable() : ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.getWeight();
            values.put(ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.name(),  ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.getWeight());
        }

        return new IdentityPointsCalculationResponse(points, values);
    }

    /**
     * Equality that is false whenever either side is null, including when both are. This differs
     * from Objects.equals, which treats two nulls as equal.
     */
    private boolean areEqual(Object o1, Object o2) {
        return o1 != null && o2 != null && o1.equals(o2);
    }

    public String getHostname() {
        return hostname;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "HostIdentityInfo{" +
                "name='" + name + '\'' +
                ",\n uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ",\n hostname='" + hostname + '\'' +
                ",\n version='" + version + '\'' +
                '}';
    }
}
