/*
 * Stand-in for com.vmware.pbm.PbmCapabilityPropertyMetadata (the vSphere Storage Policy Based
 * Management (SPBM) API model, which no registry serves). Describes one property of a capability
 * and the values it allows.
 */
package com.vmware.pbm;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds only the id and allowed value, unlike the SPBM API type, which also gives a summary, type,
 * default value and mandatory flag.
 */
@Getter
@Setter
public class PbmCapabilityPropertyMetadata {

	private String id;
	private Object allowedValue;
}
