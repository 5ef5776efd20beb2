/*
 * Adds nothing of its own: all checks come from AbstractEnforcePreconditionsForBackupJob, and this
 * class only registers them as a prototype bean for VMware.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The preconditions of a VMware backup job object, checked after its resources are locked: the
 * VM passes ICT, the target repository is attached and the target backup is sound.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    /**
     * The AfterLock suffix sets this bean apart from the BeforeLock precondition bean in this
     * package.
     */
    public static final String BEAN_NAME = "VmwareBackupEnforcePreconditionsAfterLock";
}
