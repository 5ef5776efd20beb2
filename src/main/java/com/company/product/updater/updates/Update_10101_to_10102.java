/*
 * Declares the update step from 10.10.1 to 10.10.2, with no behaviour beyond its base class.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(from = "10.10.1", to = "10.10.2", description = "Dummy.")
public class Update_10101_to_10102 extends AbstractUpdateStep {

}
