/*
 * Carries the outcome of a NAS query; RESULT tells success apart from each kind of failure.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Answer to a NAS info request: its result, the share's capacity in bytes and the folders found.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectNasInfoResponse {

    public enum RESULT {
        OK,
        TRANSPORTER_UNAVAILABLE,
        SHARE_UNREACHABLE,
        SHARE_INCORRECT_CREDENTIALS,
        PATH_INSUFFICIENT_PERMISSION,
        FOLDER_NOT_EXIST,
        OTHER
    }

    private RESULT result;
    private Long capacity;
    private List<FlrFolder> folders;

    /**
     * The only constructor, so a result is always given; capacity and folders stay null until set,
     * e.g. new CollectNasInfoResponse(RESULT.OK).setCapacity(size).
     */
    public CollectNasInfoResponse(RESULT result) {
        this.result = result;
    }
}
