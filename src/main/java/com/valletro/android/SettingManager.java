/*
 * Reads the language choice from the app's private "settings" preferences, the same file MWinner
 * reads the gateway address from.
 */
package com.valletro.android;

import android.content.Context;

import com.valletro.android.model.UserSetting;

public class SettingManager {

    public static UserSetting getUserSetting(Context context) {
        UserSetting setting = new UserSetting();
        // An unset key gives 0.
        setting.setLanguage(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("language", 0));
        return setting;
    }
}
