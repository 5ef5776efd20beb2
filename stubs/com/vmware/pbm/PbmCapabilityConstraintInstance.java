/*
 * Stand-in for com.vmware.pbm.PbmCapabilityConstraintInstance (the vSphere Storage Policy Based
 * Management (SPBM) API model, which no registry serves). One constraint: the property values it
 * requires.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class PbmCapabilityConstraintInstance {

	private List<PbmCapabilityPropertyInstance> propertyInstance = new ArrayList<>();
}
