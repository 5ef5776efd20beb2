/*
 * Stand-in for com.vmware.pbm.PbmProfile (the vSphere Storage Policy Based Management (SPBM) API
 * model, which no registry serves). A storage policy profile as the SPBM server returns it.
 */
package com.vmware.pbm;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds only the id, name and description, unlike the SPBM API type, which also records when and
 * by whom the profile was created and last updated.
 */
@Getter
@Setter
public class PbmProfile {

	private PbmProfileId profileId;
	private String name;
	private String description;
}
