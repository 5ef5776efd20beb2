/*
 * A File subclass built from another file's path. The router sends it like any file result and
 * then calls complete, which does nothing here unless a subclass overrides it.
 */
package com.company.product.direct.dto;

import java.io.File;

/**
 * A file sent as the result of a call: it is the file itself, so a method that returns a file
 * may return it, and {@link #complete} is told when it was sent.
 */
public class FileResponse extends File {

    public FileResponse(File file) {
        super(file.getPath());
    }

    /**
     * Returns the object itself, not a different File.
     */
    public File getFile() {
        return this;
    }

    /**
     * @param success    whether the file was sent whole
     * @param wasDeleted whether the router deleted the file after sending it
     */
    public void complete(boolean success, boolean wasDeleted) {
    }
}
