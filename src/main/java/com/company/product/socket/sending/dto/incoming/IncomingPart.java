/*
 * The concrete piece type that senders create and write to the stream and receivers read back.
 */
package com.company.product.socket.sending.dto.incoming;

/**
 * A piece of a message as it is written to and read from the socket.
 */
public class IncomingPart extends IncomingObject {

    private static final long serialVersionUID = 1L;
}
