/*
 * Stand-in for com.vmware.pbm.PbmCapabilityProfile (the vSphere Storage Policy Based Management
 * (SPBM) API model, which no registry serves). A profile made of capability constraints (the kind
 * that storage policies are).
 */
package com.vmware.pbm;

/**
 * Declares no fields of its own here, unlike the SPBM API type, which also carries the policy's
 * resource type and constraints.
 */
public class PbmCapabilityProfile extends PbmProfile {
}
