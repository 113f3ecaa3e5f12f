/*
 * Builds a request by collecting fields as strings keyed by numeric tag. It carries its callback,
 * so the connection can route the reply back to it.
 */
package com.valletro.trading;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request to the gateway: its fields by tag, and the callback that its reply goes to. */
public class Message {

    public interface Callback {

        void onSuccess(Message message, Object payload);

        void onFailure(Message message, Object payload);
    }

    private final Callback callback;
    /**
     * Insertion-ordered; putting a tag again replaces its value in place.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Message(Callback callback) {
        this.callback = callback;
    }

    /** Sets a field; a null value is left out. */
    public void put(int tag, Object value) {
        if (value != null) {
            // Values become strings, so put(102, 100) stores "100" under the key "102".
            fields.put(String.valueOf(tag), String.valueOf(value));
        }
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Callback getCallback() {
        return callback;
    }
}
