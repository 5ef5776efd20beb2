/*
 * Stand-in for com.vmware.pbm.PbmCapabilityPropertyInstance (the vSphere Storage Policy Based
 * Management (SPBM) API model, which no registry serves). The value that a rule gives one property.
 */
package com.vmware.pbm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PbmCapabilityPropertyInstance {

	private String id;
	private Object value;
}
