package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

/**
 * Adds nothing to AbstractUpdateStep; only the annotation's from and to versions are declared.
 */
@UpdateStepDefinition(from = "6.0.1", to = "6.1.0", description = "Dummy.")
public class Update_601_to_610 extends AbstractUpdateStep {

}
