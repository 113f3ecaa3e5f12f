/*
 * Login reply, built for types 500, 517 and 524, with typed getters over its numbered fields; each
 * String getter returns null when its field is absent.
 */
package com.valletro.trading;

import java.nio.charset.StandardCharsets;

public class LoginResponse extends Response {

    public String getSessionId() {
        return get(54);
    }

    public String getAccountCode() {
        return get(0);
    }

    public String getClientName() {
        return get(62);
    }

    public String getUserId() {
        return get(63);
    }

    /** The user name, percent-encoded UTF-8. */
    public byte[] getUserNameData() {
        // Returns the UTF-8 bytes of the text while it is still percent-encoded, so turn them back
        // into a String before passing them to CommonUtils.decodeText.
        return get(64).getBytes(StandardCharsets.UTF_8);
    }

    public String getTypeId() {
        return get(65);
    }

    public String getMessage() {
        return get(66);
    }

    public String getStatus() {
        return get(67);
    }

    public String getTimer() {
        return get(68);
    }

    public String getPasswordReminder() {
        return get(69);
    }

    public String getPasswordReminderOption() {
        return get(70);
    }
}
