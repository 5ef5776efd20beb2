/*
 * Stand-in for com.vmware.pbm.PbmCapabilitySubProfileConstraints (the vSphere Storage Policy Based
 * Management (SPBM) API model, which no registry serves). The rule sets of a storage policy.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class PbmCapabilitySubProfileConstraints {

	private List<PbmCapabilitySubProfile> subProfiles = new ArrayList<>();
}
