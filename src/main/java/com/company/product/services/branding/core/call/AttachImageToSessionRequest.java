/*
 * Request to put an image into a numbered bucket of an image session, built with chained setters.
 * When it is handled asynchronously, the outcome is reported by calling success() or failure(),
 * which run the optional callbacks.
 */
package com.company.product.services.branding.core.call;

import com.company.product.services.branding.core.BrandingService;

import java.io.File;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An uploaded image to process (resize for its use) and keep in a session's bucket. An
 * asynchronous request tells its end through the callbacks.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AttachImageToSessionRequest {

    private String sessionUuid;
    /**
     * Selects the slot in the ImageSessionState maps that this image fills.
     */
    private int bucketIndex;
    private File file;
    private BrandingService.RESIZE_TYPE resizeType;
    private boolean async;
    private Runnable onSuccess;
    private Consumer<Throwable> onFailure;

    /**
     * Called when an asynchronous request was processed.
     */
    public void success() {
        // Without a callback both calls do nothing, so a caller may set only one callback, or
        // neither.
        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /**
     * Called when an asynchronous request failed.
     */
    public void failure(Throwable t) {
        if (onFailure != null) {
            onFailure.accept(t);
        }
    }
}
