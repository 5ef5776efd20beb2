/*
 * Immutable holder of a bundle's zip file, set once by the all-arguments constructor.
 */
package com.company.product.services.support.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The zip file of a support bundle.
 */
@Getter
@AllArgsConstructor
public class DownloadSupportBundleResponse {

    private final File file;
}
