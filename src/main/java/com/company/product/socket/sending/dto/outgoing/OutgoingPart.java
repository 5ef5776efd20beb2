/*
 * Represents a JSON or error part of an outgoing message, written as a single piece whose content
 * is split into 64 KiB blocks by MessagePartBlockUtils. OutgoingFile extends it and overrides the
 * length, log text and writing for file parts. writeTo threads the piece index through the parts
 * of one message: each call returns the index the next part starts from.
 */
package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A part of a message to send: a JSON text, or the text of an error.
 */
public class OutgoingPart {

    private final IncomingObject.BLOCK_TYPE blockType;
    private final byte[] content;

    public OutgoingPart(IncomingObject.BLOCK_TYPE blockType, byte[] content) {
        this.blockType = blockType;
        // Null content becomes an empty array, so length, log text and block splitting need no
        // null checks; an empty part still writes one piece with no blocks.
        this.content = content == null ? new byte[0] : content;
    }

    public IncomingObject.BLOCK_TYPE getBlockType() {
        return blockType;
    }

    public byte[] getContent() {
        return content;
    }

    public long getDataLength() {
        return content.length;
    }

    /**
     * What the logs show of the part.
     */
    public String toLogText() {
        // Decodes the bytes as UTF-8, so the log shows the JSON or error text as sent.
        return new String(content, StandardCharsets.UTF_8);
    }

    /**
     * Writes the part as pieces of the message; the last piece is marked when this is the last
     * part.
     *
     * @return the index of the next piece
     */
    public int writeTo(ObjectOutputStream out, String messageId, int index, boolean lastPart) throws IOException {
        IncomingPart piece = new IncomingPart();
        piece.setMessageId(messageId).setIndex(index).setLast(lastPart).setBlockType(blockType)
                .setData(MessagePartBlockUtils.toBlocks(content));
        out.writeObject(piece);
        // This part used exactly one piece, so the next part starts at index + 1.
        return index + 1;
    }
}
