/*
 * Carries the answer to a CollectFileLevelInfoRequest back to the caller.
 */
package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The raw output of a file-level info command, and whether the command found what it looked for.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectFileLevelInfoResponse {

    /**
     * Boxed and unset by default, so it may be null; test it with Boolean.TRUE.equals rather than
     * unboxing it.
     */
    private Boolean isExist;
    private String rawDataResult;
}
