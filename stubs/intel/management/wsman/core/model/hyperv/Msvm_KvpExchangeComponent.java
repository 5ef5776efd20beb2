/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_KvpExchangeComponent (the
 * WS-Management client for Hyper-V that no registry serves): the key-value pair exchange of a
 * virtual machine, through which the guest's integration services report about the guest.
 */
package intel.management.wsman.core.model.hyperv;

import java.util.LinkedHashMap;
import java.util.Map;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_KvpExchangeComponent extends CIM_ManagedElement {

	private String SystemName;
	private String[] GuestIntrinsicExchangeItems;

	/** The items the guest reports about itself, by name. */
	Map<String, String> guestIntrinsicItems() throws HypervException {
		Map<String, String> items = new LinkedHashMap<>();
		if (GuestIntrinsicExchangeItems != null) {
			for (String item : GuestIntrinsicExchangeItems) {
				Msvm_KvpExchangeDataItem dataItem = connection().readInstance(item, Msvm_KvpExchangeDataItem.class);
				if (dataItem.getName() != null) {
					items.put(dataItem.getName(), dataItem.getData());
				}
			}
		}
		return items;
	}
}
