package com.company.product.services.job.run.processing.service.script.call;

import com.company.product.services.core.request.Response;

/**
 * Whether a job's pre or post script could be run; a failed response carries the reason.
 */
public class RunLocalProcessResponse extends Response {
}
