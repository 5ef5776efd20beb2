/*
 * Stand-in for com.vmware.pbm.PbmCapabilityProfileCreateSpec (the vSphere Storage Policy Based
 * Management (SPBM) API model, which no registry serves). What a new storage policy is made of.
 */
package com.vmware.pbm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PbmCapabilityProfileCreateSpec {

	private String name;
	private String description;
	private PbmProfileResourceType resourceType;
	private PbmCapabilitySubProfileConstraints constraints;
}
