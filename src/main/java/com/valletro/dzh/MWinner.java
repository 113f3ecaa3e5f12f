/*
 * The Application object, one per process, which owns the shared account and profile objects and
 * reads the gateway settings from private preferences.
 */
package com.valletro.dzh;

import android.app.Application;
import android.content.SharedPreferences;

import com.valletro.android.model.TradingAccount;
import com.valletro.android.model.UserProfile;

/** The application: holds the account being traded and reads the broker's gateway from the settings. */
public class MWinner extends Application {

    /**
     * Final, so every caller gets the same instance for the life of the process, and changes made
     * to it are seen everywhere.
     */
    private final TradingAccount tradingAccount = new TradingAccount();
    private final UserProfile userProfile = new UserProfile();

    public TradingAccount getTradingAccount() {
        return tradingAccount;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public String getBrokerId() {
        // Each call reads the file anew, so a changed setting takes effect on the next read; unset
        // keys give null, null and port 0.
        return getSettings().getString("broker_id", null);
    }

    public String getGatewayHost() {
        return getSettings().getString("gateway_host", null);
    }

    public int getGatewayPort() {
        return getSettings().getInt("gateway_port", 0);
    }

    private SharedPreferences getSettings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }
}
