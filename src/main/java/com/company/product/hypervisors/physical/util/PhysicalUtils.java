/*
 * Decides from OS name and version strings whether a physical machine runs Windows or Linux,
 * whether that OS is supported, and whether its version falls outside the supported range. It also
 * finds a machine's proxy transporter host. Windows checks are case-insensitive substring tests.
 * Linux checks first fold any Ubuntu name into "Ubuntu Server" or "Ubuntu Desktop", then look up
 * the lowercased name in the version table, first exactly and then by substring. Proxy lookups
 * reattach entities through the GenericResolver and return null when the discovery item or its
 * transporter id is absent.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PhysicalUtils {

	/**
	 * Shared instances with id 1 and id 2. Every call to getMachineGroup hands out the same
	 * object, so a caller that mutates one changes it for all later callers.
	 */
	private static final PhysicalMachineGroup LINUX_GROUP = new PhysicalMachineGroup().setId(1L);

	private static final PhysicalMachineGroup WINDOWS_GROUP = new PhysicalMachineGroup().setId(2L);

	/**
	 * Matched as case-insensitive substrings, so "Windows 10 Pro" or the normalized "Ubuntu
	 * Desktop" both hit.
	 */
	private static final List<String> PHYSICAL_WORKSTATION_KEY = CollectionUtils.arl("Windows 11", "Windows 10", "Windows 8.1","Windows 7", "Ubuntu Desktop");

	// First entry is the minimum supported version, last entry is the maximum supported version
	private static final Map<String, String[]> LINUX_OS_SUPPORTED = new HashMap<String, String[]>() {{
		// Keys must stay lowercase, because both lookups lowercase the OS name before comparing.
		// The methods below read only index 0 and the last index of each array.
		put("ubuntu", new String[]{"16.04", "20.04", "24.10"});
		put("ubuntu server", new String[]{"16.04", "20.04", "24.10"});
		put("ubuntu desktop", new String[]{"18.04", "20.04", "24.10"});
		put("rhel", new String[]{"7.0", "10.0"});
		put("redhat", new String[]{"7.0", "10.0"});
		put("red hat", new String[]{"7.0", "10.0"});
		put("ol", new String[]{"7.0", "10.0"});
		put("oracle linux", new String[]{"7.0", "10.0"});
		put("almalinux", new String[]{"8.7", "10.0"});
		put("centos", new String[]{"7.0", "10.0"});
		put("rocky", new String[]{"7.0", "10.0"});
		put("cloudlinux", new String[]{"7.0", "10.0"});
		put("sles", new String[]{"12.0", "15.6"});
		put("suse", new String[]{"12.0", "15.6"});
		put("debian", new String[]{"10.1", "13.0"});

	}};

	/**
	 * Any type other than LINUX falls to the Windows group. A null type throws
	 * NullPointerException from equals.
	 */
	public static PhysicalMachineGroup getMachineGroup(PhysicalDiscoveryItem di) {
		if (di.getType().equals(PhysicalDiscoveryItem.TYPE.LINUX)) {
			return LINUX_GROUP;
		}
		return WINDOWS_GROUP;
	}

	public static boolean isSupportedOs(String osName) {
		// A null name is not Windows, so it goes to the Linux branch, which needs a non-null name.
		return isWindowsPlatform(osName) ? isSupportedWindowsOs(osName) : isSupportedLinuxOs(osName);
	}

	public static boolean isWindowsPlatform(String osName) {
		return osName != null && osName.toLowerCase().contains("windows");
	}

	private static boolean isSupportedWindowsOs(String osName) {
		// Version strings are not consulted. "Windows Server 2019" and "Windows 11 Pro" pass,
		// while "Windows 7" fails since it contains none of "server", "10" or "11".
		return isWindowsServer(osName) || isWindows10(osName) || isWindows11(osName);
	}

	private static boolean isWindowsServer(String osName) {
		return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase().contains("server");
	}

	private static boolean isWindows10(String osName) {
		return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase().contains("10");
	}

	private static boolean isWindows11(String osName) {
		return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase().contains("11");
	}

	public static boolean isPhysicalWorkstation(String osName) {
		// A null name returns false, since containsIgnoreCase and isWindows10 both treat null as
		// no match. Ubuntu names without "server" become "Ubuntu Desktop" and count as
		// workstations, while "Ubuntu 22.04 Server" becomes "Ubuntu Server" and does not.
		osName = extractUbuntuOsNameFromPrettyName(osName);

		for (String s : PHYSICAL_WORKSTATION_KEY) {
			if (StringUtils.containsIgnoreCase(osName, s)) {
				return true;
			}
		}

		if (isWindows10(osName)) {
			return true;
		}

		return false;
	}

	private static boolean isSupportedLinuxOs(String osName) {
		osName = extractUbuntuOsNameFromPrettyName(osName);

		// An exact hit is tried first, e.g. the normalized "Ubuntu Server". Otherwise any key
		// contained in the name counts, so "Rocky Linux 9.2" passes via "rocky". Only the name
		// matters here, not the version.
		String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
		if (versions != null) {
			return true;
		}
		for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
			if (osName.toLowerCase().contains(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
		if (isWindowsPlatform(osName)) {
			// Only Windows Server has a ceiling, compared over two version parts. A null version
			// or a client Windows edition is never above the maximum.
			return isWindowsServer(osName) && (osVersion != null && VersionComparator.compare(osVersion, "10.0", 2) > 0);
		}

		osName = extractUbuntuOsNameFromPrettyName(osName);

		String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
		if (versions == null) {
			// When several keys are substrings of the name, the first one found in HashMap
			// iteration order wins, and that order is unspecified.
			for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
				if (osName.toLowerCase().contains(entry.getKey())) {
					versions = entry.getValue();
					break;
				}
			}
		}

		if (versions != null) {
			// The part count follows the caller's version: "22.04" has one dot, giving 2 parts,
			// and is compared against the last entry of the array. A name with no table match
			// returns false below.
			int partCount = StringUtils.countMatches(osVersion, ".") + 1;
			return VersionComparator.compare(osVersion, versions[versions.length - 1], partCount) > 0;
		}

		return false;
	}

	public static boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
		if (isWindowsPlatform(osName)) {
			// An unknown Windows version is treated as within range.
			if (osVersion == null) {
				return false;
			}
			if (isWindowsServer(osName)) {
				// Server and client editions share the same 6.2 floor over two parts.
				return VersionComparator.compare(osVersion, "6.2", 2) < 0;
			}
			return VersionComparator.compare(osVersion, "6.2", 2) < 0;
		}

		osName = extractUbuntuOsNameFromPrettyName(osName);

		String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
		if (versions == null) {
			for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
				if (osName.toLowerCase().contains(entry.getKey())) {
					versions = entry.getValue();
					break;
				}
			}
		}

		if (versions != null) {
			int partCount = StringUtils.countMatches(osVersion, ".") + 1;
			// Same lookup as the maximum check, but against index 0. For example, name "AlmaLinux"
			// with version "8.6" is compared with "8.7" over 2 parts.
			return VersionComparator.compare(osVersion, versions[0], partCount) < 0;
		}

		return false;
	}

	public static TransporterHost getProxyTransporter(GenericResolver gr, DiscoveryItemAware<PhysicalDiscoveryItem> instance) throws Exception {
		// A one-element array carries the result out of the lambda, which cannot assign a local
		// variable. The lookup runs inside gr.read after reattaching the instance.
		TransporterHost[] result = new TransporterHost[1];
		gr.read(() -> {
			DiscoveryItemAware<PhysicalDiscoveryItem> resultObject = gr.reattach(instance);
			PhysicalDiscoveryItem di = resultObject.getDiscoveryItem();
			result[0] = getProxyTransporter(gr, di);
		});

		return result[0];
	}

	public static TransporterHost getProxyTransporter(GenericResolver gr, PhysicalDiscoveryItem di) {
		// Skips the inventory lookup and returns null when the discovery item has no proxy
		// transporter id.
		return di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
	}

	public static String getProxyTransporterVid(PhysicalMachine instance) {
		// Reads the id straight from the machine's discovery item without reattaching it through a
		// resolver.
		return instance.getDiscoveryItem().getProxyTransporterVid();
	}

	public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr, PhysicalDeploymentInfo physicalDeploymentInfo) {
		TransporterHost proxyTransporter = null;
		PhysicalMachine physicalMachine = physicalDeploymentInfo.getPhysicalMachine();
		// A missing machine, or a discovery item that reattaches to null, yields null rather than
		// an exception.
		if (Objects.nonNull(physicalMachine)) {
			PhysicalDiscoveryItem physicalDiscoveryItem = gr.reattach(physicalMachine.getDiscoveryItem());
			if (Objects.nonNull(physicalDiscoveryItem)) {
				proxyTransporter = getProxyTransporter(gr, physicalDiscoveryItem);
			}
		}

		return proxyTransporter;
	}

	public static TransporterHost getProxyTransporterFromVm(GenericResolver gr, PhysicalMachine vm) throws Exception {
		TransporterHost proxyTransporter = null;
		// The machine and its discovery item are reattached inside readAndReturn, and the
		// closure's generic result is cast unchecked to the discovery item type. The transporter
		// lookup itself happens after the read returns.
		PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {
				PhysicalMachine localPm = gr.reattach(vm);
				return (T) gr.reattach(localPm.getDiscoveryItem());
			}
		});
		if (Objects.nonNull(di)) {
			proxyTransporter = getProxyTransporter(gr, di);
		}
		return proxyTransporter;
	}

	public static TransporterHostProxyInfo toTransporterHostProxyInfo(TransporterHost proxyTransporter) {
		// Null-tolerant, so callers can chain it after a lookup that found no transporter.
		return Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfo();
	}

	public static TransporterHostProxyInfoDto toTransporterHostProxyInfoDto(TransporterHost proxyTransporter) {
		return Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfoDto();
	}

	public static TransporterHostProxyInfoDto getTransporterHostProxyInfoDtoByDi(GenericResolver gr, PhysicalDiscoveryItem di) {
		// Returns null when the discovery item carries no transporter id.
		TransporterHost proxyTransporter = getProxyTransporter(gr, di);
		return toTransporterHostProxyInfoDto(proxyTransporter);
	}

	// Maps any Ubuntu pretty name to either "Ubuntu Server" or "Ubuntu Desktop"
	private static String extractUbuntuOsNameFromPrettyName(String prettyName) {
		// Case-insensitive: "Ubuntu 24.04 LTS" becomes "Ubuntu Desktop", which the table maps to
		// an 18.04 minimum. Non-Ubuntu and null names pass through unchanged.
		if (prettyName != null && prettyName.toLowerCase().contains("ubuntu")) {
			return prettyName.toLowerCase().contains("server") ? "Ubuntu Server" : "Ubuntu Desktop";
		}
		return prettyName;
	}
}
