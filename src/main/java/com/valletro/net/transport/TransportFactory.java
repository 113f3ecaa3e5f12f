/*
 * Builds transport configurations and socket transports; only host, port and timeout are kept, and
 * the credentials are not.
 */
package com.valletro.net.transport;

public class TransportFactory {

    /** Keeps the gateway's host, port and connect timeout (ms); the backup address is never dialled. */
    public TransportConfig createConfig(String host, int port, String user, String password,
            String backupAddress, int backupPort, int timeout) {
        return new TransportConfig(host, port, timeout);
    }

    /**
     * Each call returns a new transport that uses the given config.
     */
    public SocketTransport createTransport(TransportConfig config) {
        return new SocketTransport(config);
    }
}
