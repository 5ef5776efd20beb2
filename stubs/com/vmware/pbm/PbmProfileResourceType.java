/*
 * Stand-in for com.vmware.pbm.PbmProfileResourceType (the vSphere Storage Policy Based Management
 * (SPBM) API model, which no registry serves). The kind of resource a profile applies to (STORAGE).
 */
package com.vmware.pbm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PbmProfileResourceType {

	private String resourceType;
}
