/*
 * Options for collecting transporter files. The progress listener is fixed by the only constructor
 * Lombok generates. The parallel and skip flags and the optional start and end times are set
 * afterwards through chained setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.ProgressListener;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class CollectTransporterFilesRequest {


    @Getter
    @Setter
    private boolean runParallelCollection;

    @Getter
    private final ProgressListener progressListener;

    /**
     * Boxed Long, so it stays null until a caller sets it.
     */
    @Getter
    @Setter
    private Long startDateUnixTime;

    @Getter
    @Setter
    private Long endDateUnixTime;

    @Getter
    @Setter
    private boolean skipAssignedTransporters;
}
