/*
 * Lets code walk the containers of any holder without knowing its concrete class.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

/**
 * Holds the source containers (folders, hosts, clusters chosen as a whole) of a job or of a site
 * recovery action.
 */
public interface HasSourceContainers {

    List<? extends SourceContainer> getContainers();
}
