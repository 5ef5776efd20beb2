/*
 * Cuts a piece's byte content into blocks of at most 64 KiB for sending, and concatenates the
 * blocks back into one array on receipt.
 */
package com.company.product.socket.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits content into the blocks a message piece carries, and joins them again.
 */
public final class MessagePartBlockUtils {

    /**
     * Upper bound for one block; only the final block of a content can be shorter.
     */
    public static final int BLOCK_SIZE = 64 * 1024;

    private MessagePartBlockUtils() {
    }

    public static List<byte[]> toBlocks(byte[] content) {
        List<byte[]> blocks = new ArrayList<>();
        if (content == null) {
            return blocks;
        }
        // Example: 150000 bytes give blocks of 65536, 65536 and 18928 bytes; empty content gives
        // an empty list.
        for (int offset = 0; offset < content.length; offset += BLOCK_SIZE) {
            int length = Math.min(BLOCK_SIZE, content.length - offset);
            byte[] block = new byte[length];
            System.arraycopy(content, offset, block, 0, length);
            blocks.add(block);
        }
        return blocks;
    }

    /**
     * A null or empty list gives an empty array; the blocks are concatenated in list order.
     */
    public static byte[] fromBlocks(List<byte[]> blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (blocks != null) {
            for (byte[] block : blocks) {
                out.write(block, 0, block.length);
            }
        }
        return out.toByteArray();
    }
}
