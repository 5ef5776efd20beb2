/*
 * Gives a cleanup call what it needs without a Job object: the job type and source type, the
 * stored custom state describing what was left behind, and the host to act on. The constructor
 * sets those four. The session listener is optional and stays null until its chained setter is
 * called.
 */
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks a plugin to remove what a job of the given type left on the host, as recorded in the
 * custom state the job stored.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CleanupJobRequest {

    private PluginConstants.JOB_TYPE jobType;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;
    /**
     * The same opaque bytes a StatefulJob keeps; the constructor stores the array reference as
     * given.
     */
    private byte[] customState;
    private HostInfo hostInfo;
    private JobSessionListener jobSessionListener;

    public CleanupJobRequest(PluginConstants.JOB_TYPE jobType, AbstractPluginBackupObject.SOURCE_TYPE sourceType,
                             byte[] customState, HostInfo hostInfo) {
        this.jobType = jobType;
        this.sourceType = sourceType;
        this.customState = customState;
        this.hostInfo = hostInfo;
    }
}
