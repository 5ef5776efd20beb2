/*
 * Collects, across a recovery job, the target identifier recorded for each source vid.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The job-level state of a vCloud recovery: the managed object id of the VM each source object was
 * recovered to, by the source object's source vid. Job objects run in parallel, so the map is
 * synchronized.
 */
public class VcloudRecoveryActionState {

    /**
     * Single put and get calls are atomic. Code that iterates this map, through the getter, has to
     * synchronize on the map itself.
     */
    private final Map<String, String> targetIdentifierMap = Collections.synchronizedMap(new HashMap<>());

    public void addToTargetIdentifierMap(String sourceVid, String targetIdentifier) {
        // A second call with the same source vid replaces the earlier identifier.
        targetIdentifierMap.put(sourceVid, targetIdentifier);
    }

    public Map<String, String> getTargetIdentifierMap() {
        // Returns the live synchronized map, not a copy, so changes made through it are seen by
        // all holders.
        return targetIdentifierMap;
    }
}
