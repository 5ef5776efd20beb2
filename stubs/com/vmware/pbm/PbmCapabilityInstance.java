/*
 * Stand-in for com.vmware.pbm.PbmCapabilityInstance (the vSphere Storage Policy Based Management
 * (SPBM) API model, which no registry serves). A capability and the constraints a rule puts on it.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PbmCapabilityInstance {

	private PbmCapabilityMetadataUniqueId id;
	private List<PbmCapabilityConstraintInstance> constraint = new ArrayList<>();
}
