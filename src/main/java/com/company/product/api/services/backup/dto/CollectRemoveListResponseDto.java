/*
 * Response holder for a remove-list query: a list of ItemInfo rows plus a count. The outer class
 * has chained setters and both constructors, while ItemInfo is built with its Lombok builder or
 * with the all-args constructor in field order.
 */
package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The items that a removal would take, and how many uncorrupted savepoints there are.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CollectRemoveListResponseDto {

    private List<ItemInfo> items;
    /**
     * Primitive int, so it reads 0 when never set rather than null.
     */
    private int uncorruptedSavepointCount;

    /**
     * A backup object or savepoint that would be removed.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ItemInfo {

        private String vid;
        private String parentVid;
        private String name;
        private DateTime timestamp;
        /**
         * Size and protection end are kept as String, unlike timestamp, so no numeric or date type
         * is enforced here.
         */
        private String size;
        private String jobName;
        private String scheduleName;
        private String jobType;
        private String savepointType;
        private String protectedUntil;
    }
}
