/*
 * Stand-in for com.vmware.pbm.PbmCapabilityMetadataPerCategory (the vSphere Storage Policy Based
 * Management (SPBM) API model, which no registry serves). The capabilities that one sub-category
 * offers.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PbmCapabilityMetadataPerCategory {

	private String subCategory;
	private List<PbmCapabilityMetadata> capabilityMetadata = new ArrayList<>();
}
