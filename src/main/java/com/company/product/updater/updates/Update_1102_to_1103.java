/*
 * Declares the update step from 11.0.2 to 11.0.3, with no behaviour beyond its base class.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "11.0.2", to = "11.0.3", description = "Dummy.")
public class Update_1102_to_1103 extends AbstractUpdateStep {

}
