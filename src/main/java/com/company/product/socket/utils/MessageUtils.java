/*
 * Builds a log summary of outgoing parts, and creates the temporary files that incoming file
 * pieces are received into.
 */
package com.company.product.socket.utils;

import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Helpers for the messages of the socket protocol.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    /**
     * What the logs show of a message: its size and its text, files shown by name.
     */
    @Getter
    @AllArgsConstructor
    public static class LogEntry {
        private final long dataLength;
        private final String text;
    }

    /**
     * Sums the data lengths of all parts and concatenates their log texts with no separator
     * between them; null parts give length 0 and empty text.
     */
    public static LogEntry toLogEntry(List<OutgoingPart> parts) {
        long length = 0;
        StringBuilder text = new StringBuilder();
        if (parts != null) {
            for (OutgoingPart part : parts) {
                // For a file part this is the current file size on disk, not the length of a JSON
                // rendering.
                length += part.getDataLength();
                text.append(part.toLogText());
            }
        }
        return new LogEntry(length, text.toString());
    }

    /**
     * A new empty temporary file for a file that comes in with a message; the receiver owns it.
     */
    public static File createTemporaryFileForFilePart() throws IOException {
        // Created in the platform's default temporary directory with a unique name.
        File file = File.createTempFile("socket-part-", ".tmp");
        // Registers deletion at normal JVM exit, so a file the receiver never removes does not
        // outlive the process.
        file.deleteOnExit();
        return file;
    }
}
