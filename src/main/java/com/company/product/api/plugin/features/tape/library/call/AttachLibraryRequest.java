/*
 * Asks for the library to be attached to the product, with an optional listener for progress.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Attaches the library to the product.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AttachLibraryRequest {

    /**
     * Null unless set; the chained setter returns this request.
     */
    private ProgressListener progressListener;
}
