/*
 * A no-op callback; subclass it and override only onSuccess or onFailure as needed.
 */
package com.valletro.trading;

/** A callback that ignores what it does not override. */
public class ResponseAdapter implements Message.Callback {

    @Override
    public void onSuccess(Message message, Object payload) {
    }

    @Override
    public void onFailure(Message message, Object payload) {
    }
}
