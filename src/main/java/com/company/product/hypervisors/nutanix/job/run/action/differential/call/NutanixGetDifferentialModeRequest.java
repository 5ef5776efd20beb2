package com.company.product.hypervisors.nutanix.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * Adds no fields or behaviour to the base request; it only gives Nutanix its own request type.
 */
public class NutanixGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {

}
