/*
 * Login-flow tests of TradingService against the gateway process. They cover password and second
 * password, resume, two-factor codes, reminders, logout and language. Each result is checked
 * through broadcasts or through the gateway's output lines.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valletro.android.model.UserProfile;

import org.junit.Test;

import java.time.Duration;

public class TradingServiceLoginTest extends GatewayTestCase {

    @Test
    public void getSessionLogsInWithThePasswordAndRefusesAWrongOne() {
        startAs("alice", "alice-pw");
        send("TOPTRADER_GETSESSION");
        awaitSession();

        // Changing the stored password and asking for a session again resends the password; the
        // expected error code is 72.
        app.getTradingAccount().setPassword("wrong");
        send("TOPTRADER_GETSESSION");
        assertError("TOPTRADER_ERROR", "72");
    }

    @Test
    public void secondPasswordCompletesTheLoginAndFillsTheAccount() {
        login("alice");
        // Expected account values for this login id.
        assertEquals("A1001", app.getTradingAccount().getAccountCode());
        assertEquals("Alice Chan", app.getTradingAccount().getClientName());
        UserProfile profile = app.getUserProfile();
        assertEquals("U1001", profile.getUserId());
        // The name arrives percent-encoded, and here it is expected in decoded form.
        assertEquals("陳愛麗", profile.getUserName());
    }

    @Test
    public void loginResumeCarriesThePasswordReminder() {
        login("bob");
        send("EBROKER_LOGIN_RESUME");
        Intent intent = await("EBROKER_LOGIN_SUCCESS");
        // A resume after login carries the reminder flag and the message as extras.
        assertEquals("Y", intent.getStringExtra("password_reminder"));
        assertEquals("Your password expires in 5 days.", intent.getStringExtra("message"));
    }

    @Test
    public void loginResumeAfterAWrongPasswordIsAnEbrokerError() {
        startAs("alice", "wrong");
        send("TOPTRADER_GETSESSION");
        assertError("TOPTRADER_ERROR", "72");
        // Without a session, the service answers the resume with the EBROKER form of the same
        // error code.
        send("EBROKER_LOGIN_RESUME");
        assertError("EBROKER_ERROR", "72");
    }

    @Test
    public void loginSyncsTheAccountSummaryAndRestartsTheService() {
        login("alice");
        // Reset first, so waitFor cannot be satisfied by a summary left in the static field by an
        // earlier test.
        EnterpriseBaseActivity.accountSummary = null;
        send("EBROKER_LOGIN");
        waitFor(() -> EnterpriseBaseActivity.accountSummary != null);
        assertEquals("500000", EnterpriseBaseActivity.accountSummary.get(201));
        // The login action also starts the service again, which is recorded as a new started
        // Intent.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void twoFactorCodeUnlocksTrading() {
        login("carol");
        // The gateway prints "OTP <id> <code>", and the third word is the code.
        String code = awaitLine("OTP carol").split(" ")[2];
        send("EBROKER_PLACE_ORDER", "151", "S", "150", "0941", "101", "80", "102", "100", "152", "L");
        // Before the code is given, orders are refused with error 20.
        assertError("TOPTRADER_ERROR", "20");

        send("EBROKER_2FA", "code", code);
        await("TOPTRADER_LOGIN_SUCCESS");
        send("EBROKER_PLACE_ORDER", "151", "S", "150", "0941", "101", "80", "102", "100", "152", "L");
        await("TOPTRADER_ORDER_RESPONSE");
    }

    @Test
    public void wrongTwoFactorCodeIsRefused() {
        login("carol");
        awaitLine("OTP carol");
        send("EBROKER_2FA", "code", "not-it");
        assertError("TOPTRADER_ERROR", "73");
    }

    @Test
    public void resendCodeAndOtpIssueNewCodes() {
        login("carol");
        awaitLine("OTP carol");
        send("EBROKER_RESEND_CODE_REQUEST");
        await("EBROKER_RESEND_CODE_RESPONSE");
        // Each resend makes the gateway print a new code line; the earlier line was already
        // removed by awaitLine.
        awaitLine("OTP carol");
        send("EBROKER_RESEND_OTP");
        String code = awaitLine("OTP carol").split(" ")[2];
        send("EBROKER_2FA", "code", code);
        await("TOPTRADER_LOGIN_SUCCESS");
    }

    @Test
    public void remindAndResendBeforeThePasswordAreEbrokerErrors() {
        // Connected but without a session, so each of these requests is refused with error 20.
        startAs("carol", "carol-pw");
        send("EBROKER_RESEND_CODE_REQUEST");
        assertError("EBROKER_ERROR", "20");
        send("EBROKER_RESEND_OTP");
        assertError("EBROKER_ERROR", "20");
        send("EBROKER_PASSWORD_REMIND_REQUEST", "option", "1");
        assertError("EBROKER_ERROR", "20");
    }

    @Test
    public void passwordRemindOptionDropsTheReminder() {
        login("bob");
        send("EBROKER_PASSWORD_REMIND_REQUEST", "option", "1");
        await("EBROKER_PASSWORD_REMIND_RESPONSE");
        send("TOPTRADER_GETSESSION");
        // Keeps resuming until a success broadcast arrives without the reminder extra; each await
        // fails the test after 10 seconds without a broadcast.
        waitFor(() -> {
            send("EBROKER_LOGIN_RESUME");
            return !await("EBROKER_LOGIN_SUCCESS").hasExtra("password_reminder");
        });
    }

    @Test
    public void queryLoginSendsThePasswordAgain() {
        login("alice");
        // Query login resends the current password, so the wrong one yields error 72.
        app.getTradingAccount().setPassword("wrong");
        send("EBROKER_QUERY_LOGIN");
        assertError("TOPTRADER_ERROR", "72");
    }

    @Test
    public void loginStartsTheHeartbeatAndTheSessionCheck() {
        login("alice");
        // The gateway prints a heartbeat line with the session id followed by 1.
        awaitLine("HEARTBEAT " + app.getTradingAccount().getSessionId() + " 1");
        await("CHECK_SESSION");
        // Advances the main looper clock by 10 seconds so the next scheduled session check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await("CHECK_SESSION");
    }

    @Test
    public void logoutClosesTheConnectionAndWithNoSessionStopsTheService() {
        login("alice");
        send("EBROKER_LOGOUT");
        assertFalse(service.connection.isConnected());
        // EBROKER logout closes the connection but keeps the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A fresh service, connected but without a session, stops itself on TOPTRADER logout.
        startAs("alice", "alice-pw");
        send("TOPTRADER_LOGOUT");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void changeLanguageGivesGatewayErrorsInThatLanguage() {
        startAs("alice", "alice-pw");
        // Language 1 is stored first, and the change action makes the service apply it to later
        // gateway errors.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("language", 1).commit();
        send("TOPTRADER_CHANGE_LANGUAGE");
        send("EBROKER_CASH_REQUEST");
        // Not logged in, the cash request fails, and its message is the text for language 1.
        assertEquals("请先登录。", await("TOPTRADER_ERROR").getStringExtra("error_message"));
    }
}
