/*
 * Defines the job outcomes a workflow can be triggered on and the parameter keys that
 * ActionParameters maps to values, each key carrying a lowercase string.
 */
package com.company.product.services.util.expert.automation.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class ExpertAutomationConstants {
    public enum TRIGGER_CONDITION {

        NONE,
        JOB_FINISHED,
        JOB_SUCCEEDED,
        JOB_STOPPED,
        JOB_FAILED
    }

    public static final char PARAMETER_PREFIX = '$';

    @Getter
    @AllArgsConstructor
    public enum PARAMETER {

        TENANT_UUID("tenantuuid"),
        JOB_ID("jobid"),
        JOB_NAME("jobname"),
        JOB_STATE("jobstate"),
        JOB_DURATION("jobduration"),
        JOB_TRANSFERRED("jobtransferred"),
        JOB_SPEED("jobspeed");

        /**
         * Lombok generates getValue() and a constructor that sets this from each constant's
         * argument.
         */
        private final String value;
    }
}
