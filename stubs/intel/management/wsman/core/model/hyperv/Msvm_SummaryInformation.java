/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_SummaryInformation (the WS-Management
 * client for Hyper-V that no registry serves): the summary that GetSummaryInformation returns for a
 * virtual machine or snapshot.
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_SummaryInformation extends CIM_ManagedElement {

	private String Name;
	private Integer NumberOfProcessors;
	private Integer EnabledState;
	private Integer HealthState;

	public Integer getNumberOfProcessors() {
		return NumberOfProcessors;
	}
}
