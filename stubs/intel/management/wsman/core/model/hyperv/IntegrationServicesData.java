/*
 * Stand-in for intel.management.wsman.core.model.hyperv.IntegrationServicesData (the WS-Management
 * client for Hyper-V that no registry serves): what the integration services in a guest report
 * about it through the key-value pair exchange.
 */
package intel.management.wsman.core.model.hyperv;

import java.util.Map;

public class IntegrationServicesData {

	private final Map<String, String> items;

	public IntegrationServicesData(Map<String, String> items) {
		this.items = items;
	}

	public String getIntegrationServicesVersion() {
		return items.get("IntegrationServicesVersion");
	}

	public String getOsName() {
		return items.get("OSName");
	}

	public String getOsBuildNumber() {
		return items.get("OSBuildNumber");
	}

	public Long getOsPlatformId() {
		String value = items.get("OSPlatformId");
		try {
			return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getOsSignature() {
		return items.get("OSSignature");
	}

	/** The IPv4 and IPv6 addresses the guest reports. */
	public String[] getIpAddresses() {
		String v4 = items.get("NetworkAddressIPv4");
		String v6 = items.get("NetworkAddressIPv6");
		String all = (v4 == null ? "" : v4) + ";" + (v6 == null ? "" : v6);
		return all.split(";");
	}
}
