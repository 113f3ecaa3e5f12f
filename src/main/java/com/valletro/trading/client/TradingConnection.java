/*
 * Runs one line-based JSON session with a gateway. send numbers each request, records it as
 * pending and arms a timeout. A per-socket reader thread matches replies by sequence number and
 * calls back onSuccess or onFailure. Whichever of the reply or the timeout removes the pending
 * entry first wins, so each request gets at most one of them. The transport, listener and timeout
 * must be set before connect and send.
 */
package com.valletro.trading.client;

import com.valletro.net.transport.SocketTransport;
import com.valletro.trading.Message;
import com.valletro.trading.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connection to a trading gateway: requests go out as JSON lines, and a reader thread hands each reply
 * to the callback of the request with its sequence number.
 */
public class TradingConnection {

    public interface ConnectionListener {

        /** The gateway could not be reached. */
        void onConnectionRefused();

        /** A request has had no reply within the timeout. */
        void onTimeout();
    }

    /**
     * Shared by the sending thread, the timer thread and the reader thread, so it must be a
     * concurrent map.
     */
    private final Map<Integer, Message> pending = new ConcurrentHashMap<Integer, Message>();
    /**
     * A daemon timer, so pending timeouts do not keep the process alive; one thread runs every
     * timeout task.
     */
    private final Timer timer = new Timer(true);
    private SocketTransport transport;
    private ConnectionListener listener;
    /**
     * In milliseconds; 0 makes the timeout check fire almost at once, and a negative value makes
     * send throw IllegalArgumentException.
     */
    private long timeout;
    /**
     * Changed only inside the synchronized send, so numbers are unique per connection object; the
     * first request gets 1.
     */
    private int sequence;
    private Socket socket;
    private Writer writer;

    public void setTransport(SocketTransport transport) {
        this.transport = transport;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void connect() {
        try {
            // Blocks for up to the transport's connect timeout.
            final Socket opened = transport.open();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
            // The reader is built before the socket is published, and the socket and writer change
            // together under the same lock that send uses.
            synchronized (this) {
                socket = opened;
                writer = new OutputStreamWriter(opened.getOutputStream(), StandardCharsets.UTF_8);
            }
            // Each connection gets its own reader thread, bound to that socket.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    read(opened, reader);
                }
            }).start();
        } catch (IOException e) {
            // No socket or writer is stored, so isConnected keeps its previous answer.
            listener.onConnectionRefused();
        }
    }

    public synchronized void disconnect() {
        // Clearing the map first means any armed timeout finds nothing, so onTimeout is not
        // reported for requests on a closed connection.
        pending.clear();
        try {
            if (socket != null) {
                // Closing the socket makes the reader's readLine fail, which ends its loop.
                socket.close();
            }
        } catch (IOException e) {
        }
        socket = null;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public Message createMessage(Message.Callback callback) {
        return new Message(callback);
    }

    /** Sends a request; its reply, or the listener's onTimeout, comes later. Not connected, it is dropped. */
    public synchronized void send(short type, Message message) {
        if (socket == null) {
            return;
        }
        final int seq = ++sequence;
        // The message is registered before writing, so a fast reply on the reader thread always
        // finds it.
        pending.put(seq, message);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (pending.remove(seq) != null) {
                    listener.onTimeout();
                }
            }
        }, timeout);
        try {
            // Writes one JSON object per line, such as
            // {"type":501,"seq":3,"fields":{"102":"100"}}, with the field values kept as strings.
            JSONObject request = new JSONObject().put("type", type).put("seq", seq).put("fields", new JSONObject(message.getFields()));
            writer.write(request + "\n");
            writer.flush();
        } catch (JSONException | IOException e) {
            // left pending: it times out
        }
    }

    /** Makes the reply's Response; a gateway's connection gives its own classes. */
    protected Response createResponse(JSONObject reply) throws JSONException {
        Response response = new Response();
        response.read(reply);
        return response;
    }

    private void read(Socket opened, BufferedReader reader) {
        try {
            // Runs until the end of the stream, or until the first line that is not valid JSON
            // with a "seq".
            for (String line; (line = reader.readLine()) != null;) {
                JSONObject reply = new JSONObject(line);
                // remove claims the message, so a reply that arrives after its timeout, or that
                // has an unknown seq, is dropped.
                Message message = pending.remove(reply.getInt("seq"));
                if (message != null) {
                    Response response = createResponse(reply);
                    // Callbacks run on this reader thread, and any reply with field 10 set counts
                    // as a failure.
                    if (response.getErrorCode() != null) {
                        message.getCallback().onFailure(message, response);
                    } else {
                        message.getCallback().onSuccess(message, response);
                    }
                }
            }
        } catch (IOException | JSONException e) {
        }
        synchronized (this) {
            // A newer connect may have replaced the socket, so only the reader of the current
            // socket tears it down.
            if (socket == opened) {
                disconnect();
            }
        }
    }
}
