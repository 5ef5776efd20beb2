/*
 * Registers the shared backup precondition enforcement as a prototype-scoped Spring bean under a
 * Nutanix-specific name, so each lookup of that name from the container yields a new instance.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nutanix binding of the shared backup precondition checks. All behaviour is inherited, and the
 * bean name marks it as the after-lock variant.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    /**
     * The component annotation reads this constant, so the bean is registered under exactly this
     * string and lookups by name must match it.
     */
    public static final String BEAN_NAME = "NutanixBackupEnforcePreconditionsAfterLock";

}
