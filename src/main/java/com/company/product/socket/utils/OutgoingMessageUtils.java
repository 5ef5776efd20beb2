/*
 * Chooses the outgoing parts for a value to send. A Throwable becomes one error part holding its
 * description, a File becomes one file part, and a File array becomes one file part per file when
 * multipart is allowed. Any other value, including null, is serialized to JSON with the shared
 * Gson instance.
 */
package com.company.product.socket.utils;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns what is to be sent into the parts of a message.
 */
public final class OutgoingMessageUtils {

    private OutgoingMessageUtils() {
    }

    /**
     * The parts for an object: an error part for a throwable, file parts for a file (or, when
     * multipart is asked, for each file of an array), else one JSON part.
     *
     * @param deleteFile     whether files are deleted once sent
     * @param customFileName the name a single file is sent under, or null for its own
     */
    public static List<OutgoingPart> toOutgoingParts(Object object, boolean deleteFile, boolean useMultipartResponse,
                                                     String customFileName) throws IllegalAccessException {
        List<OutgoingPart> parts = new ArrayList<>();
        // Checked first, so an exception is always sent as an error and never serialized to JSON.
        if (object instanceof Throwable) {
            parts.add(new OutgoingPart(IncomingObject.BLOCK_TYPE.ERROR,
                    Utils.getDescription((Throwable) object).getBytes(StandardCharsets.UTF_8)));
        } else if (object instanceof File) {
            parts.add(new OutgoingFile((File) object, customFileName, deleteFile));
        } else if (object instanceof File[] && useMultipartResponse) {
            for (File file : (File[]) object) {
                parts.add(new OutgoingFile(file, null, deleteFile));
            }
        } else if (object instanceof File[]) {
            File[] files = (File[]) object;
            // Without multipart, an array is accepted only when it holds exactly one file; an
            // empty array is rejected too.
            if (files.length != 1) {
                throw new IllegalAccessException("Several files can only be sent as a multipart response");
            }
            parts.add(new OutgoingFile(files[0], customFileName, deleteFile));
        } else {
            // Anything that is neither a throwable nor a file falls through to JSON encoded as
            // UTF-8.
            parts.add(new OutgoingPart(IncomingObject.BLOCK_TYPE.JSON,
                    SocketUtils.getSharedGsonInstance().toJson(object).getBytes(StandardCharsets.UTF_8)));
        }
        return parts;
    }
}
