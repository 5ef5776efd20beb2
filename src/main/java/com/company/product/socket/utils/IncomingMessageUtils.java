/*
 * Turns the pieces of a received message into the value a caller expects. The first piece's block
 * type decides how the whole message is read: an error becomes a RuntimeException, file pieces
 * become the local files they were received into, and JSON is parsed with the shared Gson
 * instance. A parse failure is returned as an ErrorRuntimeObject instead of being thrown.
 */
package com.company.product.socket.utils;

import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Reads what an incoming message carries.
 */
public final class IncomingMessageUtils {

    private IncomingMessageUtils() {
    }

    /**
     * What a message carries: the object, a throwable for an error message, or the received
     * file(s); for a single file, the name it was sent under.
     */
    @Getter
    @AllArgsConstructor
    public static class MessageWrapper {
        private final Object message;
        private final String customFileName;
    }

    /**
     * Reads the message: JSON as the expected type (an {@link ErrorRuntimeObject} when that fails),
     * an error as a {@link RuntimeException} with its text, files as the local files they were
     * received into (one file, or an array of several).
     */
    public static MessageWrapper fromIncomingParts(List<IncomingPart> parts, Class<?> expectedType) {
        // With no pieces there is nothing to read, so both the message and the file name are null.
        if (parts == null || parts.isEmpty()) {
            return new MessageWrapper(null, null);
        }
        IncomingObject first = parts.get(0);
        // Only the first piece is inspected for the type; for JSON and error messages, only its
        // data is read.
        switch (first.getBlockType()) {
            case ERROR:
                // The error text becomes the exception's message; the exception is returned, not
                // thrown.
                return new MessageWrapper(new RuntimeException(text(first)), null);
            case FILE_INFO:
            case FILE_DATA:
                List<File> files = new ArrayList<>();
                String name = null;
                for (IncomingObject part : parts) {
                    // Only FILE_INFO pieces whose localFile the receiver set count; FILE_DATA
                    // pieces contribute no entries.
                    if (part.getBlockType() == IncomingObject.BLOCK_TYPE.FILE_INFO && part.getLocalFile() != null) {
                        files.add(part.getLocalFile());
                        name = part.getFileName();
                    }
                }
                // Exactly one file is returned bare with its sent name; with several, the name is
                // dropped because each file had its own.
                if (files.size() == 1) {
                    return new MessageWrapper(files.get(0), name);
                }
                // Zero files give an empty array rather than null.
                return new MessageWrapper(files.toArray(new File[0]), null);
            case JSON:
            default:
                String json = text(first);
                // When the caller expects no value, the text is not parsed at all and the result
                // is null.
                if (expectedType == null || expectedType == void.class || expectedType == Void.class) {
                    return new MessageWrapper(null, null);
                }
                try {
                    return new MessageWrapper(SocketUtils.getSharedGsonInstance().fromJson(json, expectedType), null);
                } catch (RuntimeException e) {
                    return new MessageWrapper(new ErrorRuntimeObject(e, json), null);
                }
        }
    }

    private static String text(IncomingObject part) {
        // Joins all blocks of the piece before decoding, so a UTF-8 character split across two
        // blocks decodes correctly.
        return new String(MessagePartBlockUtils.fromBlocks(part.getData()), StandardCharsets.UTF_8);
    }
}
