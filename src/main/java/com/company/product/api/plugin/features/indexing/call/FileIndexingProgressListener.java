/*
 * Callback contract for streaming an index: packs per disk through consumeDiskIndex, progress
 * through reportProgress, and complete or fail to end it.
 */
package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;

import java.util.List;

/**
 * Receives the file index a transporter builds, a pack of objects at a time, and its progress.
 */
public interface FileIndexingProgressListener {

    /**
     * Hands over a pack of indexed objects of a disk.
     */
    void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects);

    void reportProgress(long time, int countObjects);

    void complete();

    /**
     * Carries the failure reason as plain text.
     */
    void fail(String reason);
}
