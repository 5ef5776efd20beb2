/*
 * Carries a list of jobs, each with its objects and each object's savepoints, as nested Lombok
 * beans. JobInfo holds JobObjectInfo entries, which hold SavepointInfo entries.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Every job with the savepoints of each of its objects.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ListJobSavepointsResponse {

    /**
     * Null unless set, because the no-args constructor does not create a list.
     */
    private List<JobInfo> jobInfoList;

    /**
     * A job and its objects.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Accessors(chain = true)
    public static class JobInfo {

        private Long id;
        private String name;
        private ApiConstants.JOB_TYPE jobType;
        private ApiConstants.HvType hvType;
        /**
         * Its elements are JobObjectInfo values from this same response class.
         */
        private List<JobObjectInfo> jobObjects;
    }

    /**
     * A source of a job, its hardware or custom id, and the savepoints of its target.
     */
    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class JobObjectInfo {

        private String vid;
        private String name;
        private String hwUuid;
        private String customId;
        /**
         * The four-argument constructor leaves this null, so a caller must set it afterwards.
         */
        private List<SavepointInfo> savepointList;

        /**
         * Sets the identity fields only; savepointList is filled in a later step.
         */
        public JobObjectInfo(String vid, String name, String hwUuid, String customId) {
            this.vid = vid;
            this.name = name;
            this.hwUuid = hwUuid;
            this.customId = customId;
        }
    }

    /**
     * A savepoint in short.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Accessors(chain = true)
    public static class SavepointInfo {

        private String vid;
        private String uuid;
        private String name;
        private String hwVersion;
        private String hwUuid;
        /**
         * Held as a String, not a date type, so its format is whatever the builder wrote.
         */
        private String created;
    }
}
