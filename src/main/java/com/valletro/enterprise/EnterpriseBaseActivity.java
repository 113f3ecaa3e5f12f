/*
 * Base activity whose static account summary is shared by all trading screens.
 */
package com.valletro.enterprise;

import android.app.Activity;

import com.valletro.trading.AccountSummary;

/** The base of the trading screens: they share the account summary that the trading service keeps in sync. */
public class EnterpriseBaseActivity extends Activity {

    /**
     * Null until a summary reply arrives; being static, it outlives any single activity.
     */
    public static AccountSummary accountSummary;
}
