/*
 * Declares the update step from 11.0.4 to 11.1.0, with no behaviour beyond its base class.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "11.0.4", to = "11.1.0", description = "Dummy.")
public class Update_1104_to_1110 extends AbstractUpdateStep {

}
