/*
 * Base of the update steps. A subclass carries an UpdateStepDefinition, whose from and to versions
 * are read back by reflection, and it overrides doUpdate when it has work to do beside the change
 * logs.
 */
package com.company.product.updater;

import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

/**
 * A step from one version to the next, declared by its {@link UpdateStepDefinition}. The work
 * of the database is done by the change logs; a step adds what must change beside it.
 */
public abstract class AbstractUpdateStep {

    public String getFrom() {
        // getAnnotation looks at the runtime class, and the annotation is not marked inherited, so
        // each concrete step needs its own; a step without one reports null for both versions.
        UpdateStepDefinition definition = getClass().getAnnotation(UpdateStepDefinition.class);
        return definition == null ? null : definition.from();
    }

    public String getTo() {
        UpdateStepDefinition definition = getClass().getAnnotation(UpdateStepDefinition.class);
        return definition == null ? null : definition.to();
    }

    /**
     * Does the step's own work; a step with none does nothing.
     */
    public void doUpdate(DatabaseManagementService databaseManagementService) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getFrom() + " -> " + getTo() + "}";
    }
}
