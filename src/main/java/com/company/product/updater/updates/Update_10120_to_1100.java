/*
 * Declares the update step from 10.12.0 to 11.0.0, with no behaviour beyond its base class.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.12.0", to = "11.0.0", description = "Dummy.")
public class Update_10120_to_1100 extends AbstractUpdateStep {

}
