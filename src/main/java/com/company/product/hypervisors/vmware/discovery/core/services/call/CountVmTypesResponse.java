/*
 * Holds two counts from one VM lookup: ordinary virtual machines and VM templates.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class CountVmTypesResponse {

	private int vmCount;

	private int vmTemplateCount;
}
