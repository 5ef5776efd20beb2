/*
 * Stand-in for com.vmware.pbm.PbmCapabilityDiscreteSet (the vSphere Storage Policy Based Management
 * (SPBM) API model, which no registry serves). A set of discrete values.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class PbmCapabilityDiscreteSet {

	private List<Object> values = new ArrayList<>();
}
