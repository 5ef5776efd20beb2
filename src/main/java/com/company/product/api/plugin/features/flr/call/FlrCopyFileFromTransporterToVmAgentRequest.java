/*
 * Describes one copy job between two hosts: which savepoint paths to take from the source
 * transporter, where to put them on the target agent, and what to do with existing files. paths
 * and pathTypes are parallel lists, so index i in each describes the same entry, and callers must
 * keep their sizes equal. Lombok supplies getters, chainable setters, toString and the no-argument
 * constructor.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Copies files that a transporter reads from a savepoint to the machine of a VM agent, into the
 * recovery path. Each path comes with its type (file or folder).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class FlrCopyFileFromTransporterToVmAgentRequest {

    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetVmAgent;
    private List<String> paths;
    /**
     * One type code per entry of paths, in the same order.
     */
    private List<Integer> pathTypes;
    private String recoveryPath;
    /**
     * Chooses RENAME, SKIP or OVERWRITE when a file already exists under recoveryPath.
     */
    private FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour;

    public FlrCopyFileFromTransporterToVmAgentRequest(TransporterHostInfo sourceTransporter,
            TransporterHostInfo targetVmAgent, List<String> paths, List<Integer> pathTypes, String recoveryPath,
            FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.sourceTransporter = sourceTransporter;
        this.targetVmAgent = targetVmAgent;
        this.paths = paths;
        this.pathTypes = pathTypes;
        this.recoveryPath = recoveryPath;
        this.overwriteBehaviour = overwriteBehaviour;
    }
}
