package com.company.product.hypervisors.hyperv.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * Adds no fields or behaviour to the base request; it only gives Hyperv its own request type.
 */
public class HypervGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {

}
