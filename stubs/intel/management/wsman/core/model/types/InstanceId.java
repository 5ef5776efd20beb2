/*
 * Stand-in for intel.management.wsman.core.model.types.InstanceId (the WS-Management client for
 * Hyper-V that no registry serves): the identity of a Hyper-V object. Hyper-V names virtual
 * machines, snapshots and switches by a GUID, and their setting data by the instance id
 * "Microsoft:<GUID>"; this class converts between the two forms.
 */
package intel.management.wsman.core.model.types;

import java.util.Objects;

public final class InstanceId {

	private static final String PREFIX = "Microsoft:";

	private final String name;

	private InstanceId(String name) {
		this.name = name;
	}

	/** From an instance id ("Microsoft:<GUID>"); a bare GUID is taken as the name. */
	public static InstanceId fromInstanceId(String instanceId) {
		Objects.requireNonNull(instanceId, "instanceId");
		return new InstanceId(instanceId.regionMatches(true, 0, PREFIX, 0, PREFIX.length())
				? instanceId.substring(PREFIX.length()) : instanceId);
	}

	/** From the name (the GUID) of the object. */
	public static InstanceId fromName(String name) {
		return new InstanceId(Objects.requireNonNull(name, "name"));
	}

	/** The GUID. */
	public String getName() {
		return name;
	}

	/** The instance id, "Microsoft:<GUID>". */
	public String getInstanceId() {
		return PREFIX + name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof InstanceId && name.equalsIgnoreCase(((InstanceId) other).name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return getInstanceId();
	}
}
