/*
 * Nests the processed VMs three levels deep. The response lists JobInfo, each JobInfo lists
 * VmInfo, and each VmInfo lists RunInfo, whose source and target transporters are
 * TransporterHostInfo. Every class has Lombok no-argument and all-argument constructors. The
 * all-argument ones follow field order, so reordering fields changes their parameter order.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VMs that jobs processed in a period, by job, each with its runs.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class GetProcessedVmsResponse {

    private List<JobInfo> jobList;

    /**
     * A job and the VMs it processed.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Accessors(chain = true)
    public static class JobInfo {

        private String vid;
        private String name;
        private ApiConstants.JOB_TYPE jobType;
        private List<VmInfo> vmInfoList;
    }

    /**
     * A VM and its runs.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Accessors(chain = true)
    public static class VmInfo {

        private String vid;
        private String name;
        private List<RunInfo> runInfoList;
    }

    /**
     * A transporter that a run went through.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Accessors(chain = true)
    public static class TransporterHostInfo {

        private String vid;
        private String name;
    }

    /**
     * A run of a VM: its states, times, data, transport, schedule and retention.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Accessors(chain = true)
    public static class RunInfo {

        private String vid;
        /**
         * The step state and the execution state are separate enums, kept side by side for each
         * run.
         */
        private ApiConstants.JOB_EXECUTION_STEP_STATE state;
        private ApiConstants.JOB_EXECUTION_STATE jobExecutionState;
        private DateTime started;
        private DateTime finished;
        /**
         * runCount is primitive, while the data counters are boxed and may be null.
         */
        private int runCount;
        /**
         * Each amount comes as transferred and as uncompressed, for the run overall and for its
         * last retry.
         */
        private Long dataTransferred;
        private Long dataTransferredUncompressed;
        private Long dataTransferredLastRetry;
        private Long dataTransferredUncompressedLastRetry;
        /**
         * transporterModes is an array, so a run can report more than one mode.
         */
        private ApiConstants.TRANSPORTER_MODE[] transporterModes;
        private Long scheduleId;
        private String scheduleName;
        private boolean fullBackup;
        private TransporterHostInfo sourceTransporter;
        private TransporterHostInfo targetTransporter;
        private String retentionInfo;
    }
}
