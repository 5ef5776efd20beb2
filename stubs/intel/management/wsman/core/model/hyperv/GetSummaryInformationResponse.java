/*
 * Stand-in for intel.management.wsman.core.model.hyperv.GetSummaryInformationResponse (the
 * WS-Management client for Hyper-V that no registry serves): the answer of GetSummaryInformation:
 * its return value and the summary.
 */
package intel.management.wsman.core.model.hyperv;

public class GetSummaryInformationResponse {

	private final int returnValue;
	private final Msvm_SummaryInformation value;

	public GetSummaryInformationResponse(int returnValue, Msvm_SummaryInformation value) {
		this.returnValue = returnValue;
		this.value = value;
	}

	public int getReturnValue() {
		return returnValue;
	}

	public Msvm_SummaryInformation getSummaryInformation() {
		return value;
	}
}
