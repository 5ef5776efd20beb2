/*
 * Stand-in for intel.management.wsman.constants.HypervJavaConstants (the WS-Management client for
 * Hyper-V that no registry serves): the Hyper-V releases the client tells apart.
 */
package intel.management.wsman.constants;

public final class HypervJavaConstants {

	private HypervJavaConstants() {
	}

	public enum HYPERV_VERSION {
		UNKNOWN("Unknown"),
		HYPERV_2008("Hyper-V 2008"),
		HYPERV_2008_R2("Hyper-V 2008 R2"),
		HYPERV_2012("Hyper-V 2012"),
		HYPERV_2012_R2("Hyper-V 2012 R2"),
		HYPERV_2016("Hyper-V 2016"),
		HYPERV_2019("Hyper-V 2019"),
		HYPERV_2022("Hyper-V 2022"),
		HYPERV_2025("Hyper-V 2025");

		private final String displayName;

		HYPERV_VERSION(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
}
