/*
 * Session reply, type 515, whose session id is in field 54.
 */
package com.valletro.trading;

public class SessionResponse extends Response {

    public String getSessionId() {
        return get(54);
    }
}
