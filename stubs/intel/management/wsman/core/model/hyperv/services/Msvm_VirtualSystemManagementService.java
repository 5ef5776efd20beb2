/*
 * Stand-in for
 * intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService (the
 * WS-Management client for Hyper-V that no registry serves): the host service that creates, changes
 * and removes virtual machines. Each method invokes the CIM method of the same name on the host and
 * follows the job it starts.
 */
package intel.management.wsman.core.model.hyperv.services;

import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.GetSummaryInformationResponse;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_SummaryInformation;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.MethodResult;
import intel.management.wsman.core.system.WsmanConnection;

import org.w3c.dom.Element;

public class Msvm_VirtualSystemManagementService extends CIM_ManagedElement {

	/** GetSummaryInformation items: Name, ElementName, NumberOfProcessors, EnabledState, HealthState. */
	private static final Long[] SUMMARY_ITEMS = {0L, 1L, 4L, 100L, 109L};

	private String Name;
	private String CreationClassName;
	private String SystemName;
	private String SystemCreationClassName;

	/** The management service of the host the connection leads to. */
	public static Msvm_VirtualSystemManagementService find(WsmanConnection connection) throws HypervException {
		List<Msvm_VirtualSystemManagementService> services = connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_VirtualSystemManagementService", Msvm_VirtualSystemManagementService.class);
		if (services.isEmpty()) {
			throw new HypervException("the host offers no virtual system management service");
		}
		return services.get(0);
	}

	/** Creates a virtual machine from its settings and device settings (which may be null). */
	public Msvm_ComputerSystem defineSystem(Msvm_VirtualSystemSettingData systemSettings,
			CIM_ResourceAllocationSettingData[] resourceSettings) throws HypervException {
		MethodResult result = connection().invoke(reference(), "DefineSystem",
				"SystemSettings", systemSettings, "ResourceSettings", resourceSettings);
		connection().check(result, "DefineSystem");
		ManagedReference system = result.getReference("ResultingSystem");
		if (system == null) {
			throw new HypervException("DefineSystem named no resulting system");
		}
		return connection().get(system, Msvm_ComputerSystem.class);
	}

	public void destroySystem(InstanceId system) throws HypervException {
		connection().check(connection().invoke(reference(), "DestroySystem",
				"AffectedSystem", Msvm_ComputerSystem.referenceTo(system)), "DestroySystem");
	}

	public void modifySystemSettings(Msvm_VirtualSystemSettingData systemSettings) throws HypervException {
		connection().check(connection().invoke(reference(), "ModifySystemSettings",
				"SystemSettings", systemSettings), "ModifySystemSettings");
	}

	public void modifyResourceSettings(CIM_ResourceAllocationSettingData[] resourceSettings) throws HypervException {
		connection().check(connection().invoke(reference(), "ModifyResourceSettings",
				"ResourceSettings", resourceSettings), "ModifyResourceSettings");
	}

	/** The summary of a virtual machine or snapshot, given the reference to its settings. */
	public GetSummaryInformationResponse getSummaryInformation(ManagedReference settingData) throws HypervException {
		MethodResult result = connection().invoke(reference(), "GetSummaryInformation",
				"SettingData", new ManagedReference[] {settingData}, "RequestedInformation", SUMMARY_ITEMS);
		int returnValue = connection().complete(result, false);
		List<Element> summaries = result.getElements("SummaryInformation");
		Msvm_SummaryInformation summary = summaries.isEmpty() ? null
				: connection().readInstance(summaries.get(0), Msvm_SummaryInformation.class);
		return new GetSummaryInformationResponse(returnValue, summary);
	}
}
