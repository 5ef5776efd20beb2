/*
 * FileDataSource that keeps every stream it opens. closeAndKill closes them all, forgets them and
 * deletes the file. Both methods are synchronized on the instance, so no stream can be added while
 * they are being closed.
 */
package com.company.product.services.notification.message.email.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.FileDataSource;

/**
 * The file of an e-mail attachment. It remembers the streams it handed out, so that the file can
 * be closed and deleted once the e-mail was sent.
 */
public class AttachmentFileDataSource extends FileDataSource {

    /**
     * Grows by one with each getInputStream call until closeAndKill clears it.
     */
    private final List<InputStream> streams = new ArrayList<>();

    public AttachmentFileDataSource(File file) {
        super(file);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        InputStream stream = super.getInputStream();
        streams.add(stream);
        return stream;
    }

    /**
     * Closes the streams and deletes the file; false when the file could not be deleted.
     */
    public synchronized boolean closeAndKill() {
        for (InputStream stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        streams.clear();
        File file = getFile();
        // A file that is already gone counts as success and returns true without calling delete.
        return !file.exists() || file.delete();
    }
}
