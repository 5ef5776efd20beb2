/*
 * Declares a single check that services implement to report their own items' references to an AD
 * group.
 */
package com.company.product.services.security.core.integration;

import com.company.product.services.security.ad.adgroup.core.model.ADGroup;

/**
 * A service whose items may still refer to an AD group; a group that some bean reports as
 * referenced is not removed.
 */
public interface ADGroupReferenceAware {

    boolean hasReferences(ADGroup group) throws Exception;
}
