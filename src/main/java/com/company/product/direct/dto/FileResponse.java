package com.company.product.direct.dto;

import java.io.File;

/**
 * A file sent as the result of a call. {@link #complete} is told when it was sent.
 */
public class FileResponse {

    private final File file;

    public FileResponse(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @param success    whether the file was sent whole
     * @param wasDeleted whether the router deleted the file after sending it
     */
    public void complete(boolean success, boolean wasDeleted) {
    }
}
