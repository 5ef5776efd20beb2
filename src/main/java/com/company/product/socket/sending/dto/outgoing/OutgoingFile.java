/*
 * Sends a file as one FILE_INFO piece holding its name and size, followed by FILE_DATA pieces that
 * carry the bytes read from disk. It overrides the length, log text and writing of OutgoingPart
 * while keeping the same index-threading contract. close must be called after sending, and it
 * removes the file only when the part was built with deleteFile.
 */
package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/**
 * A file to send as part of a message, under the name given. When asked, the file is deleted once
 * the part is closed.
 */
public class OutgoingFile extends OutgoingPart {

    /**
     * Size of the read buffer, so a FILE_DATA piece carries at most 1 MiB; a read can return fewer
     * bytes, so chunks can be smaller.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    private final File file;
    private final String fileName;
    private final boolean deleteFile;

    public OutgoingFile(File file, String fileName, boolean deleteFile) {
        super(IncomingObject.BLOCK_TYPE.FILE_INFO, null);
        this.file = file;
        // With no custom name, the receiver sees the file under its own name on disk.
        this.fileName = fileName == null ? file.getName() : fileName;
        this.deleteFile = deleteFile;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public long getDataLength() {
        // Reads the size from disk on each call, so it reflects the file as it is at that moment.
        return file.length();
    }

    @Override
    public String toLogText() {
        return "[file " + fileName + ", " + file.length() + " bytes]";
    }

    /**
     * Writes a FILE_INFO piece, then the file's content in FILE_DATA pieces.
     */
    @Override
    public int writeTo(ObjectOutputStream out, String messageId, int index, boolean lastPart) throws IOException {
        // The size is read once; the last-piece flags below are computed against this value, not
        // against later reads.
        long size = file.length();
        IncomingPart info = new IncomingPart();
        // The info piece is the message's last piece only for an empty file in the last part,
        // because no data piece follows it then.
        info.setMessageId(messageId).setIndex(index++).setLast(lastPart && size == 0)
                .setBlockType(IncomingObject.BLOCK_TYPE.FILE_INFO).setFileName(fileName).setFileSize(size);
        out.writeObject(info);
        long written = 0;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            // Example: a 2.5 MiB file written from index 5 gives info at 5, then data pieces at 6,
            // 7 and 8 when each read fills the buffer, and returns 9.
            while ((read = in.read(buffer)) != -1) {
                written += read;
                // The buffer is reused by the next read, so each piece gets its own array trimmed
                // to the bytes actually read.
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                IncomingPart data = new IncomingPart();
                // The piece whose bytes reach the recorded size ends the message when this is the
                // last part.
                data.setMessageId(messageId).setIndex(index++).setLast(lastPart && written >= size)
                        .setBlockType(IncomingObject.BLOCK_TYPE.FILE_DATA).setData(Collections.singletonList(chunk));
                out.writeObject(data);
                // Resets the stream's table of written objects, so earlier pieces and their byte
                // arrays are not kept referenced by the stream while a large file is sent.
                out.reset();
            }
        }
        // When fewer bytes were read than the recorded size, no data piece was marked last, so an
        // empty last piece is added to close the message.
        if (written < size && lastPart) {
            /* the file shrank while it was sent: end the message anyway */
            IncomingPart end = new IncomingPart();
            end.setMessageId(messageId).setIndex(index++).setLast(true)
                    .setBlockType(IncomingObject.BLOCK_TYPE.FILE_DATA).setData(MessagePartBlockUtils.toBlocks(new byte[0]));
            out.writeObject(end);
        }
        // Returns the index after the last piece written, for the next part to continue from.
        return index;
    }

    /**
     * Ends the use of the file: deletes it when the part was made to.
     */
    public void close() {
        if (deleteFile) {
            // Deletion failures are ignored and do not throw.
            FileUtils.deleteQuietly(file);
        }
    }
}
