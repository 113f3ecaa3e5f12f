/*
 * Holds an immutable host, port and connect timeout, readable only inside the transport package.
 */
package com.valletro.net.transport;

public class TransportConfig {

    final String host;
    final int port;
    final int timeout;

    TransportConfig(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }
}
