/*
 * Stand-in for com.vmware.pbm.PbmCapabilitySubProfile (the vSphere Storage Policy Based Management
 * (SPBM) API model, which no registry serves). A rule set of a storage policy.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds only a name and the capabilities, unlike the SPBM API type, which also has a
 * forceProvision flag.
 */
@Getter
@Setter
public class PbmCapabilitySubProfile {

	private String name;
	private List<PbmCapabilityInstance> capability = new ArrayList<>();
}
