/*
 * Stand-in for com.vmware.pbm.PbmCapabilityMetadata (the vSphere Storage Policy Based Management
 * (SPBM) API model, which no registry serves). Describes one capability and its properties.
 */
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds only the id and property metadata, unlike the SPBM API type, which also carries a summary
 * and a mandatory flag.
 */
@Getter
@Setter
public class PbmCapabilityMetadata {

	private PbmCapabilityMetadataUniqueId id;
	private List<PbmCapabilityPropertyMetadata> propertyMetadata = new ArrayList<>();
}
