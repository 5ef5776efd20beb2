package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;

/**
 * Base of the Oracle RMAN data copies. The copy runs RMAN on the database host itself, so it
 * takes nothing from the generic data copy beyond what AbstractDataCopy gives.
 */
public abstract class AbstractDataCopyOracleRman extends AbstractDataCopy {
}
