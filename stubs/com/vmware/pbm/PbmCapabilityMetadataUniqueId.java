/*
 * Stand-in for com.vmware.pbm.PbmCapabilityMetadataUniqueId (the vSphere Storage Policy Based
 * Management (SPBM) API model, which no registry serves). Names a capability within its namespace.
 */
package com.vmware.pbm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PbmCapabilityMetadataUniqueId {

	private String namespace;
	private String id;
}
