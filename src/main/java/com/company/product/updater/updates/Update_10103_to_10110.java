/*
 * Declares the update step from 10.10.3 to 10.11.0, with no behaviour beyond its base class.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.10.3", to = "10.11.0", description = "Dummy.")
public class Update_10103_to_10110 extends AbstractUpdateStep {

}
