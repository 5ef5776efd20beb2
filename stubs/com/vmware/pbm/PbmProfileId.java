/*
 * Stand-in for com.vmware.pbm.PbmProfileId (the vSphere Storage Policy Based Management (SPBM) API
 * model, which no registry serves). Identifies a storage policy profile.
 */
package com.vmware.pbm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PbmProfileId {

	private String uniqueId;
}
