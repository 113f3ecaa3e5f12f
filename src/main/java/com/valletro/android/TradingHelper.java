/*
 * Starts the trading service with an explicit Intent; calling it while the service runs delivers
 * another start command to it.
 */
package com.valletro.android;

import android.content.Context;
import android.content.Intent;

import com.valletro.enterprise.TradingService;

public class TradingHelper {

    /** Starts (or wakes) the trading service, which connects to the gateway for the filled trading account. */
    public static void startLogin(Context context) {
        context.startService(new Intent(context, TradingService.class));
    }
}
