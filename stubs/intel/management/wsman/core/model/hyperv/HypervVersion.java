/*
 * Stand-in for intel.management.wsman.core.model.hyperv.HypervVersion (the WS-Management client
 * for Hyper-V that no registry serves): the Hyper-V release of a host, worked out from the
 * version of its operating system ("major.minor.build").
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;

public class HypervVersion {

	private final String versionString;
	private final HYPERV_VERSION version;

	public HypervVersion(String versionString) {
		this.versionString = versionString;
		this.version = resolve(versionString);
	}

	/** The operating system version, e.g. 10.0.17763. */
	public String getVersionString() {
		return versionString;
	}

	public HYPERV_VERSION getVersion() {
		return version;
	}

	/** The release name, e.g. "Hyper-V 2019". */
	public String getName() {
		return version.getDisplayName();
	}

	private static HYPERV_VERSION resolve(String versionString) {
		if (versionString == null) {
			return HYPERV_VERSION.UNKNOWN;
		}
		String[] parts = versionString.trim().split("\\.");
		try {
			int major = Integer.parseInt(parts[0]);
			int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			int build = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
			if (major == 6) {
				switch (minor) {
					case 0:
						return HYPERV_VERSION.HYPERV_2008;
					case 1:
						return HYPERV_VERSION.HYPERV_2008_R2;
					case 2:
						return HYPERV_VERSION.HYPERV_2012;
					case 3:
						return HYPERV_VERSION.HYPERV_2012_R2;
					default:
						return HYPERV_VERSION.UNKNOWN;
				}
			}
			if (major == 10 && minor == 0) {
				if (build < 17623) {
					return HYPERV_VERSION.HYPERV_2016;
				}
				if (build < 20348) {
					return HYPERV_VERSION.HYPERV_2019;
				}
				if (build < 25921) {
					return HYPERV_VERSION.HYPERV_2022;
				}
				return HYPERV_VERSION.HYPERV_2025;
			}
		} catch (NumberFormatException e) {
			// not a version number
		}
		return HYPERV_VERSION.UNKNOWN;
	}

	@Override
	public String toString() {
		return getName() + " (" + versionString + ")";
	}
}
