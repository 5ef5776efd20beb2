/*
 * Carries the inputs of findLocalHost as one mutable bean. Lombok generates getters and setters
 * that return this, so a request is built with chained setX calls.
 */
package com.company.product.hypervisors.vmware.discovery.core.identification.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;

import java.util.Collection;
import java.util.Collections;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Looks for a stored host that is the one described by the identity. The stored hosts of other
 * discovery items are left out unless allowAlienDi is set, and so are the hosts whose ids are in
 * skipHosts. With useUniversalOnly only the attributes that do not depend on who reports the
 * host count.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FindLocalHostRequest {

    private EsxIdentityInfo identity;

    private VmwareDiscoveryItem di;

    /**
     * Also narrows the query to the hardware uuid alone.
     */
    private boolean useUniversalOnly;

    private boolean allowAlienDi;

    /**
     * Starts empty, but a caller may still set null; the service then treats it as empty.
     */
    private Collection<Long> skipHosts = Collections.emptySet();
}
