/*
 * Exposes the socket that a connection handler uses for one peer.
 */
package com.company.product.socket;

import java.net.Socket;

/**
 * A connection handler of the MSP socket protocol: it holds the socket of one peer.
 */
public interface SocketConnection {

    Socket getSocket();
}
