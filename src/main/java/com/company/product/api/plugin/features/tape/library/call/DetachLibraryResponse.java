package com.company.product.api.plugin.features.tape.library.call;

import lombok.ToString;

/**
 * The library was detached.
 */
@ToString
public class DetachLibraryResponse {
}
