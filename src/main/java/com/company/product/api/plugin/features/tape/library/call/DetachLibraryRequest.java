/*
 * Asks for the library to be detached from the product, with an optional listener for progress.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Detaches the library from the product.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class DetachLibraryRequest {

    /**
     * Null unless set; the chained setter returns this request.
     */
    private ProgressListener progressListener;
}
