/*
 * Stand-in for intel.management.wsman.core.model.cim.CIM_ComputerSystem (the WS-Management client
 * for Hyper-V that no registry serves): a computer system, physical or virtual. Fields are the CIM
 * properties of the same name.
 */
package intel.management.wsman.core.model.cim;

public class CIM_ComputerSystem extends CIM_ManagedElement {

	private String Name;
	private String CreationClassName;
	private Integer EnabledState;
	private Integer HealthState;

	public String getName() {
		return Name;
	}

	public Integer getEnabledState() {
		return EnabledState;
	}

	public Integer getHealthState() {
		return HealthState;
	}
}
