/*
 * Carries a three-level result, repositories holding backup objects holding savepoints, as nested
 * Lombok beans with chained setters. Its SavepointInfo is a separate class from
 * ListJobSavepointsResponse.SavepointInfo and has different fields.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The savepoints of every repository, by backup object.
 */
@Data
@Accessors(chain = true)
public class ListSavepointsResponse {

    /**
     * Null until set; there is no constructor that creates the list.
     */
    private List<BackupRepositoryInfo> backupRepositories;

    /**
     * A repository and its backup objects.
     */
    @Data
    @Accessors(chain = true)
    public static class BackupRepositoryInfo {

        private Long id;
        private String vid;
        private String name;
        private List<BackupObjectInfo> backupObjects;
    }

    /**
     * A backup object and its savepoints.
     */
    @Data
    @Accessors(chain = true)
    public static class BackupObjectInfo {

        private Long id;
        private String vid;
        private String name;
        private List<SavepointInfo> savepoints;
    }

    /**
     * A savepoint with its dates, kind, size and check state.
     */
    @Data
    @Accessors(chain = true)
    public static class SavepointInfo {

        private Long id;
        private String vid;
        private String name;
        private String uuid;
        /**
         * The dates added, expired and checked are Strings, so their format comes from whoever
         * fills them.
         */
        private String added;
        private String expired;
        private ApiConstants.SAVEPOINT_TYPE type;
        /**
         * A boxed Long, so null means no figure, not zero.
         */
        private Long consumed;
        private String checked;
        private ApiConstants.CHECK_STATE checkState;
    }
}
