/*
 * Carries what one runner thread needs for one cluster. IoFilterDeploymentOperation builds it
 * field by field with chained setters.
 */
package com.company.product.hypervisors.vmware.iofilter.operation;

import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.RunnerThreadManager;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters, setters, equals, hashCode and toString. With chain = true, each setter
 * returns this, which the operation's builder-style chain relies on.
 */
@Data
@Accessors(chain = true)
public class SetupRtrServiceItem {

    private RunnerThreadManager runnerThreadManager;
    private ActivitySetupRtrService activitySetupRtrService;
    private IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto;
    private Cluster cluster;
    private ACTION_TYPE actionType;
    private BasicAccountInfo accountInfo;
    private ProgressListener progressListener;

    /**
     * Chosen per cluster from the list it came from: install, upgraded or deleted.
     */
    public enum ACTION_TYPE {
        INSTALL,
        UPDATE,
        REMOVE
    }

}
