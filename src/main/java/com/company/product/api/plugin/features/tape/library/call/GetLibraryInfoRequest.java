/*
 * Asks the library for its slots and for the barcodes of the cartridges in its drives and slots,
 * with an optional listener for progress.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reads the slots of the library and the barcodes of the cartridges in its drives and slots.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetLibraryInfoRequest {

    /**
     * Null unless set; the chained setter returns this request.
     */
    private ProgressListener progressListener;
}
