package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

/**
 * Adds nothing to AbstractUpdateStep; only the annotation's from and to versions are declared.
 */
@UpdateStepDefinition(from = "6.2.0", to = "7.0.0", description = "Dummy.")
public class Update_620_to_700 extends AbstractUpdateStep {

}
