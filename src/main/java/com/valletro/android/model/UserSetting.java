/*
 * Carries the language choice that SettingManager reads from preferences; it is 0 when never set.
 */
package com.valletro.android.model;

public class UserSetting {

    /** 0 English, 1 Simplified Chinese, 2 Traditional Chinese: an index into TradingService.LOCALES. */
    private int language;

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
}
