/*
 * A single-method callback, so a lambda or method reference can serve as the listener.
 */
package com.company.product.api.plugin.features.itemrestore.call.util;

/**
 * Told by a session when it starts writing the requested items.
 */
@FunctionalInterface
public interface DownloadProgressListener {

    void downloadStarted();
}
