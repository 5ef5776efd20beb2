/*
 * Holds the per-item settings of a job source: the savepoint and source, credentials for indexing
 * and log truncation, and the target location, storage, pool, name and cloud options. It also
 * holds CPU and memory sizing, an optional realtime recovery point and what the next run does. The
 * boxed fields may each be null when unset.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The settings of one source item of a job: where it goes, which credentials and which
 * application-aware and truncation options apply, and what the next run does with it.
 */
@Data
@Accessors(chain = true)
public class SourceObjectDto {

    private Long id;
    private Integer position;
    private String savepointVid;
    private String sourceVid;
    private String parentContainerSourceVid;
    private String credentialVid;
    private String exchangeLogTruncationCredentialVid;
    private VM_AGENT_STATUS vmAgentStatus;
    private String sqlLogTruncationCredentialVid;
    private String fileIndexingCredentialVid;
    private Boolean fileIndexingEnabled;
    private String targetVid;
    private String targetLuVid;
    private String targetStorageVid;
    private String targetVmFolderVid;
    private String targetStoragePath;
    private String targetPoolVid;
    private String targetName;
    /**
     * Its four constants combine deleting or forgetting with keeping or removing the target.
     */
    private NEXT_RUN_ACTION nextRunAction;
    private String targetInstanceType;
    private String targetVpcVid;
    private String targetKeyPairVid;
    private Boolean launchIntoEc2Classic;
    private Boolean appAwareEnabled;
    private Boolean exchangeLogTruncationEnabled;
    private Boolean sqlLogTruncationEnabled;
    private Boolean reipEnabled;
    private String reipCredentialVid;
    private Integer numberOfCpus;
    private Integer numberOfCores;
    private Long memorySize;
    private String targetVappVid;
    /**
     * Uses the same RealtimeRecoveryPointDto type as the failover objects.
     */
    private RealtimeRecoveryPointDto selectedRealtimeRecoveryPoint;
    /**
     * excludedItems is a single String, not a list.
     */
    private String excludedItems;

    public enum VM_AGENT_STATUS {
        NO_INSTALLED,
        INSTALLED
    }

    public enum NEXT_RUN_ACTION {
        DELETE_KEEP_TARGET,
        DELETE_REMOVE_TARGET,
        FORGET_KEEP_TARGET,
        FORGET_REMOVE_TARGET
    }
}
