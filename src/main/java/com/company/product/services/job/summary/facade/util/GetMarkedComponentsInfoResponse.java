/*
 * Holds the result of counting a job object's components, with no behaviour of its own. Lombok
 * generates the getters and a constructor that takes the fields in declaration order: count,
 * capacity, allocated size, then skipped list. The two shared constants differ only in their
 * sizes. NO_DATA puts the unknown marker in both sizes, and EMPTY puts zero in both.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.constants.CommonConstants;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The components (disks, folders, mailboxes) of a job object that the job processes: how many,
 * their capacity and allocated size in KB, and the VIDs of those it skips. A size of
 * CommonConstants.NO_DATA means it is not known.
 */
@AllArgsConstructor
@Getter
public class GetMarkedComponentsInfoResponse {

    /**
     * For a source that can't be read.
     */
    public static final GetMarkedComponentsInfoResponse NO_DATA = new GetMarkedComponentsInfoResponse(0, CommonConstants.NO_DATA,
        CommonConstants.NO_DATA, Collections.emptyList());

    /**
     * For a source with no components to report.
     */
    public static final GetMarkedComponentsInfoResponse EMPTY = new GetMarkedComponentsInfoResponse(0, 0L, 0L, Collections.emptyList());

    /**
     * The component count. It is zero in both shared constants, so the count alone cannot tell an
     * unreadable source from an empty one; compare the sizes instead.
     */
    private final int diskCount;
    private final long capacityInKb;
    private final long allocatedInKb;
    /**
     * Both shared constants hold Collections.emptyList(), which is immutable, so a caller must not
     * add to the list it gets from them.
     */
    private final List<String> skippedComponents;
}
