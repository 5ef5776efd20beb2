/*
 * Immutable holder of the bundle file that SendCrmBundleOperation sends and then logs by its
 * absolute path.
 */
package com.company.product.services.registration.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Carries the registration bundle file to send.
 */
@Getter
@AllArgsConstructor
public class SendCrmBundleRequest {

    private final File bundleFile;
}
