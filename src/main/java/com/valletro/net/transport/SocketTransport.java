/*
 * Opens a blocking TCP socket to the address held in its configuration.
 */
package com.valletro.net.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection to the configured host and port. */
public class SocketTransport {

    private final TransportConfig config;

    /**
     * Package-private, so instances come from TransportFactory.
     */
    SocketTransport(TransportConfig config) {
        this.config = config;
    }

    public Socket open() throws IOException {
        Socket socket = new Socket();
        // Blocks for up to timeout milliseconds, where 0 means no limit; a refused or timed-out
        // connect throws IOException.
        socket.connect(new InetSocketAddress(config.host, config.port), config.timeout);
        return socket;
    }
}
