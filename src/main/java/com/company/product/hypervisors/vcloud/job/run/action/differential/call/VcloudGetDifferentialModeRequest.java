package com.company.product.hypervisors.vcloud.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * Adds no fields or behaviour to the base request; it only gives vCloud its own request type.
 */
public class VcloudGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {

}
