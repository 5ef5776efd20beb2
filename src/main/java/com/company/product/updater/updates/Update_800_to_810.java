package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

/**
 * Adds nothing to AbstractUpdateStep; only the annotation's from and to versions are declared.
 */
@UpdateStepDefinition(from = "8.0.0", to = "8.1.0", description = "Dummy.")
public class Update_800_to_810 extends AbstractUpdateStep {

}
