/*
 * Holds the identity attributes of an ESXi host as immutable fields and scores them against a
 * stored EsxHost. getMatchingAttributes compares morId, hardware uuid and hostname with the host
 * entity's own columns, and service tag, SSL thumbprint, management address and version with the
 * identity info stored on that host. add puts an attribute's weight in the map only when the
 * attribute passes the universal filter and both values are equal. name, oemSpecificInfo, assetTag
 * and apiVersion are held and printed but never compared.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.i18n.RenderingUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What a discovered ESXi host is known by. Compared against a stored host, each equal attribute
 * adds its ESX_ATTR weight to a score of how likely both are the same machine.
 */
@Getter
public class EsxIdentityInfo {

    private final String name;
    private final String morId;
    private final String hwUuid;
    private final String serviceTag;
    private final String oemSpecificInfo;
    private final String sslThumbprint;
    private final String assetTag;
    private final String managementAddress;
    private final String version;
    private final String apiVersion;
    private final String hostname;

    public EsxIdentityInfo(String name, String morId, String hwUuid, String serviceTag, String oemSpecificInfo,
            String sslThumbprint, String assetTag, String managementAddress, String version, String apiVersion,
            String hostname) {
        this.name = name;
        this.morId = morId;
        this.hwUuid = hwUuid;
        this.serviceTag = serviceTag;
        this.oemSpecificInfo = oemSpecificInfo;
        this.sslThumbprint = sslThumbprint;
        this.assetTag = assetTag;
        this.managementAddress = managementAddress;
        this.version = version;
        this.apiVersion = apiVersion;
        this.hostname = hostname;
    }

    /**
     * The points this identity scores against the stored host, and which attributes gave them.
     * With universalOnly, only the attributes that stay the same whoever reports the host (the
     * vCenter or the host itself) count. A missing value on either side never matches.
     */
    public Map<VmwareConstants.ESX_ATTR, Integer> getMatchingAttributes(EsxHost esxHost, boolean universalOnly) {
        Map<VmwareConstants.ESX_ATTR, Integer> result = new HashMap<>();
        // A host stored without identity info can only match on its own morId, uuid and hostname.
        EsxIdentityInfo stored = esxHost.getIdentityInfo();

        // Each attribute is a separate map key, so it counts at most once, whatever the order of
        // these calls.
        add(result, VmwareConstants.ESX_ATTR.MOR_ID, morId, esxHost.getMorId(), universalOnly);
        add(result, VmwareConstants.ESX_ATTR.HW_UUID, hwUuid, esxHost.getUuid(), universalOnly);
        add(result, VmwareConstants.ESX_ATTR.HOSTNAME, hostname, esxHost.getHostname(), universalOnly);
        if (stored != null) {
            add(result, VmwareConstants.ESX_ATTR.SERVICE_TAG, serviceTag, stored.getServiceTag(), universalOnly);
            add(result, VmwareConstants.ESX_ATTR.SSL_THUMBPRINT, sslThumbprint, stored.getSslThumbprint(), universalOnly);
            add(result, VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS, managementAddress, stored.getManagementAddress(), universalOnly);
            add(result, VmwareConstants.ESX_ATTR.VERSION, version, stored.getVersion(), universalOnly);
        }
        return result;
    }

    private static void add(Map<VmwareConstants.ESX_ATTR, Integer> result, VmwareConstants.ESX_ATTR attr, String mine,
            String theirs, boolean universalOnly) {
        // The filter is applied before the values are compared, so with universalOnly an attribute
        // that is not universal is left out even when its values are equal.
        if (universalOnly && !attr.isUniversal()) {
            return;
        }
        // equals is called on this side's value, so a null or empty value here never matches, even
        // when the stored value is also empty; a null stored value just makes equals false.
        // Example: hostname "esx01" on both sides with universalOnly false puts HOSTNAME with its
        // weight in the map, while "esx01" against "ESX01" adds nothing.
        if (mine != null && !mine.isEmpty() && mine.equals(theirs)) {
            result.put(attr, attr.getWeight());
        }
    }

    @Override
    public String toString() {
        // hwUuid and serviceTag are passed through RenderingUtils before they are printed; every
        // other field appears as it is, so keep that in mind when adding fields.
        return "EsxIdentityInfo{" +
                "name='" + name + '\'' +
                ", morId='" + morId + '\'' +
                ", hwUuid='" + RenderingUtils.obfuscate(hwUuid) + '\'' +
                ", serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' +
                ", oemSpecificInfo='" + oemSpecificInfo + '\'' +
                ", sslThumbprint='" + sslThumbprint + '\'' +
                ", assetTag='" + assetTag + '\'' +
                ", managementAddress='" + managementAddress + '\'' +
                ", version='" + version + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", hostname='" + hostname + '\'' +
                '}';
    }
}
