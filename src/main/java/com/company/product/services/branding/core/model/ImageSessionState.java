/*
 * Keeps the state of one upload session. The files, paths and attributes sit in TreeMaps keyed by
 * bucket index, so iteration follows ascending index. A processing flag and the last error sit
 * beside them. Nothing here synchronizes itself. The copy constructor gives a snapshot that can be
 * read once the lock is released.
 */
package com.company.product.services.branding.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A session in which branding images are uploaded and processed before they are saved: the
 * images by bucket index, their paths and attributes, and whether an image is being processed.
 * Guard it with {@link #getLOCK()}.
 */
public class ImageSessionState {

    public enum SESSION_STATE {
        INITIAL,
        PROCESSING_IMAGE
    }

    /**
     * Final and never shared: the copy constructor leaves the copy with its own new lock.
     */
    private final Object LOCK = new Object();
    private final String sessionUuid;
    private SESSION_STATE state = SESSION_STATE.INITIAL;
    private String lastError;
    private final Map<Integer, File> images = new TreeMap<>();
    private final Map<Integer, String> imagePaths = new TreeMap<>();
    private final Map<Integer, ImageAttribute> imageAttributes = new TreeMap<>();

    public ImageSessionState(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    /**
     * A copy of the state, to hand out.
     */
    public ImageSessionState(ImageSessionState that) {
        // Shallow copy: the maps are new, but the File and ImageAttribute objects are shared, and
        // since ImageAttribute is mutable, changing one changes it in both.
        this.sessionUuid = that.sessionUuid;
        this.state = that.state;
        this.lastError = that.lastError;
        this.images.putAll(that.images);
        this.imagePaths.putAll(that.imagePaths);
        this.imageAttributes.putAll(that.imageAttributes);
    }

    public Object getLOCK() {
        return LOCK;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public SESSION_STATE getState() {
        return state;
    }

    public ImageSessionState setState(SESSION_STATE state) {
        this.state = state;
        return this;
    }

    public String getLastError() {
        return lastError;
    }

    public ImageSessionState setLastError(String lastError) {
        this.lastError = lastError;
        return this;
    }

    public File getImage(int bucketIndex) {
        return images.get(bucketIndex);
    }

    /**
     * A TreeMap accepts null values, so null can be stored, and getImage then returns null exactly
     * as it does for an empty bucket.
     */
    public ImageSessionState setImage(int bucketIndex, File image) {
        images.put(bucketIndex, image);
        return this;
    }

    public String getImagePath(int bucketIndex) {
        return imagePaths.get(bucketIndex);
    }

    public ImageSessionState setImagePath(int bucketIndex, String path) {
        imagePaths.put(bucketIndex, path);
        return this;
    }

    /**
     * Returns the live map, not a copy; changes through it alter the session, so hold the lock
     * while using it.
     */
    public Map<Integer, String> getImagePaths() {
        return imagePaths;
    }

    public ImageAttribute getImageAttribute(int bucketIndex) {
        return imageAttributes.get(bucketIndex);
    }

    public ImageSessionState setImageAttribute(int bucketIndex, long size, int height, int width) {
        // Replaces any attribute already stored for that bucket.
        imageAttributes.put(bucketIndex, new ImageAttribute(size, height, width));
        return this;
    }

    public Map<Integer, ImageAttribute> getImageAttributes() {
        return imageAttributes;
    }

    /**
     * All the images of the session.
     */
    public File[] getAllImages() {
        // Ordered by bucket index, so buckets 2 and 0 give [image0, image2]; the array has no
        // gaps, so its positions need not match the bucket indices.
        List<File> result = new ArrayList<>(images.values());
        return result.toArray(new File[0]);
    }

    /**
     * Forgets the images and the error.
     */
    public void reset() {
        // The uuid and the lock are kept; the state goes back to INITIAL even while an image is
        // processing.
        images.clear();
        imagePaths.clear();
        imageAttributes.clear();
        lastError = null;
        state = SESSION_STATE.INITIAL;
    }
}
