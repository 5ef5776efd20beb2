/*
 * Holds two counts, plain virtual machines and templates, both set through the generated
 * all-arguments constructor.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class CountVmTypesResponse {

	private int vmCount;

	private int vmTemplateCount;
}
