/*
 * Describes one serialized piece of a protocol message: message id, running index, last flag,
 * block type, and either content blocks or a file's name and size. Senders fill a piece through
 * chained setters and write it to an object stream. IncomingMessageUtils reads a received
 * message's pieces: text comes from the first piece's data, and files come from the localFile of
 * FILE_INFO pieces.
 */
package com.company.product.socket.sending.dto.incoming;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One piece of a message of the socket protocol as it travels. A message is one JSON or error
 * block, or files, each a FILE_INFO piece (its name and size) followed by FILE_DATA pieces; the
 * last piece of a message says so.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class IncomingObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum BLOCK_TYPE {
        JSON,
        ERROR,
        FILE_INFO,
        FILE_DATA
    }

    private String messageId;
    /**
     * Position of the piece in its message; each writeTo call numbers its pieces consecutively
     * from the index it is given.
     */
    private int index;
    private boolean last;
    private BLOCK_TYPE blockType;
    /**
     * A JSON or error piece carries its content cut into 64 KiB blocks, while a FILE_DATA piece
     * carries a single chunk read from the file.
     */
    private List<byte[]> data = new ArrayList<>();
    private String fileName;
    private long fileSize;

    /**
     * On the receiving side, the file that the FILE_DATA pieces after this FILE_INFO piece were
     * written to.
     */
    private transient File localFile;
}
