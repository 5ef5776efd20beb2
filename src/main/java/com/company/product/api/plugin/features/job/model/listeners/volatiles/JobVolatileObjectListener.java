/*
 * Tracks a temporary object through three reports, each with its own request type: its creation,
 * its removal, and its being marked obsolete.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;

/**
 * Receives the temporary objects (snapshots, attached disks, pending requests) a plugin job
 * creates on a host, so that what a failed run leaves behind can be removed later.
 */
public interface JobVolatileObjectListener {

    /**
     * The creation report carries the parent, the object, an optional link and optional custom
     * info, all built on ReportCreationRequest.
     */
    void reportCreation(ReportCreationRequest request);

    void reportRemoval(ReportRemovalRequest request);

    void reportObsolete(ReportObsoleteRequest request);
}
