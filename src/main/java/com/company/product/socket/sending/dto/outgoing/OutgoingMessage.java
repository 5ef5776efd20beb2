/*
 * Bundles a message to send: the id carried by all its pieces, its parts in order, the connection
 * stream they are written to, and the callback told whether writing succeeded.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A message to send: its id (a response carries the id of the request), its parts, the stream of
 * the connection to write it to, and what to call once it is written.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OutgoingMessage {
    private String messageId;
    /**
     * Parts keep list order; only the last part should be given lastPart true so that only one
     * piece ends the message.
     */
    private List<OutgoingPart> parts = new ArrayList<>();
    private ObjectOutputStream targetStream;
    private OutgoingMessageCallback onMessageWriteFinished;
}
