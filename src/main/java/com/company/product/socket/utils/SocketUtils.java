/*
 * Provides the Gson instance used for protocol messages and null-tolerant checks on a connection's
 * socket.
 */
package com.company.product.socket.utils;

import com.company.product.socket.SocketConnection;
import com.company.product.utils.serialization.SerializationUtils;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Helpers for the connections of the socket protocol.
 */
public final class SocketUtils {

    private SocketUtils() {
    }

    /**
     * The JSON of the messages.
     */
    public static Gson getSharedGsonInstance() {
        // Both the sending and the reading of messages use this instance, so their JSON settings
        // always match.
        return SerializationUtils.getSharedGsonNonPrettyInstance();
    }

    /**
     * Whether the connection's socket is connected and open.
     */
    public static boolean isConnected(SocketConnection connection) {
        Socket socket = connection == null ? null : connection.getSocket();
        // A socket that was connected once and then closed still reports isConnected, so the
        // closed check is needed as well.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * The address of the peer of the connection, or null.
     */
    public static String getPartnerHostAddress(SocketConnection connection) {
        // Each step tolerates null, so a missing connection, socket or address gives null instead
        // of an exception.
        Socket socket = connection == null ? null : connection.getSocket();
        InetAddress address = socket == null ? null : socket.getInetAddress();
        return address == null ? null : address.getHostAddress();
    }
}
