/*
 * Base for the login tests. Each test runs a Python gateway process on a port that the process
 * reports, records its output lines and collects the service's reply broadcasts. It drives
 * TradingService through broadcast actions, as the screens would. The helpers poll with waitFor,
 * which idles the Robolectric main looper between checks so that broadcasts and posted work are
 * delivered.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.valletro.android.TradingHelper;
import com.valletro.dzh.MWinner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Starts the gateway stand-in (stubs/gateway.py) and TradingService against it, and waits for their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestCase {

    /**
     * Prefix of every action that the test sends and listens for.
     */
    static final String ACTION = "com.valletro.TCML.action.";
    /**
     * Reply actions that the receiver collects; a broadcast outside this list is never seen by
     * take.
     */
    private static final String[] REPLIES = { "TOPTRADER_ERROR", "EBROKER_ERROR", "TOPTRADER_LOGIN_SUCCESS",
        "EBROKER_LOGIN_SUCCESS", "TOPTRADER_ORDER_RESPONSE", "EBROKER_ORDER_STATUS_RESPONSE",
        "EBROKER_ORDER_DETAILS_RESPONSE", "EBROKER_POSITION_RESPONSE", "EBROKER_CASH_RESPONSE",
        "TOPTRADER_CURRENCY_CASH_RESPONSE", "EBROKER_BCAN_RESPONSE", "EBROKER_CHANGE_PASSWORD_RESPONSE",
        "EBROKER_PASSWORD_REMIND_RESPONSE", "EBROKER_RESEND_CODE_RESPONSE", "CHECK_SESSION" };

    MWinner app;
    ServiceController<TradingService> controller;
    TradingService service;
    int gatewayPort;
    private Process gateway;
    private final List<String> gatewayLines = new ArrayList<String>();
    /**
     * The receiver adds to this list only while the main looper is idled, which happens in send,
     * take and waitFor.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void startGateway() throws Exception {
        app = (MWinner) RuntimeEnvironment.getApplication();
        // The "0" argument is passed to the script, and its stderr goes straight to the test
        // output.
        gateway = new ProcessBuilder("python3", "stubs/gateway.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
        // The script's first output line must have the port as its second space-separated word.
        gatewayPort = Integer.parseInt(out.readLine().split(" ")[1]);
        // Later lines are collected for awaitLine; the lock guards against awaitLine reading the
        // list on the test thread.
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    synchronized (gatewayLines) {
                        gatewayLines.add(line);
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        IntentFilter filter = new IntentFilter();
        for (String reply : REPLIES) {
            filter.addAction(ACTION + reply);
        }
        // Registered on the application context, so it receives broadcasts for the whole test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stopGateway() {
        // Closes the service's socket so its reader thread ends, then kills the gateway process.
        if (service != null && service.connection != null) {
            service.connection.disconnect();
        }
        gateway.destroy();
    }

    /** Sets the settings and starts the service as the login screen does, through TradingHelper; a service started before is closed. */
    TradingService start(String brokerId, int port) {
        // A second start tears down the first service and discards its broadcasts, so later awaits
        // see only the new service's replies.
        if (controller != null) {
            service.connection.disconnect();
            controller.destroy();
            received.clear();
        }
        // commit writes synchronously, so the service reads these values when it is created.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("broker_id", brokerId)
            .putString("gateway_host", "127.0.0.1").putInt("gateway_port", port).commit();
        TradingHelper.startLogin(app);
        // Builds the service from the Intent that TradingHelper recorded, then runs onCreate and
        // onStartCommand.
        controller = Robolectric.buildService(TradingService.class, shadowOf(app).getNextStartedService());
        service = controller.create().startCommand(0, 0).get();
        return service;
    }

    /** Starts the service on the stand-in, connected, with the login id and password filled as the login screen does. */
    void startAs(String loginId, String password) {
        start("B1", gatewayPort);
        // Connecting is not immediate, so this polls until the connection reports a socket.
        waitFor(() -> service.connection.isConnected());
        app.getTradingAccount().setLoginId(loginId);
        app.getTradingAccount().setPassword(password);
    }

    /** Logs in as the login screen would: password, then second password. */
    void login(String loginId) {
        startAs(loginId, loginId + "-pw");
        app.getTradingAccount().setSecondPassword(loginId + "-2nd");
        // Getting the session, then sending the second password: two round trips to the gateway
        // before the login success broadcast.
        send("TOPTRADER_GETSESSION");
        awaitSession();
        send("TOPTRADER_SECOND_PASSWORD");
        await("TOPTRADER_LOGIN_SUCCESS");
    }

    /** Asks until the service says it holds a session, once 515, 516 and 500 have been answered. */
    void awaitSession() {
        // Each poll sends another resume request and checks for a success broadcast, so an early
        // poll that fails does not end the wait.
        waitFor(() -> {
            send("EBROKER_LOGIN_RESUME");
            return take("EBROKER_LOGIN_SUCCESS") != null;
        });
    }

    void send(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        // Extras come as name, value pairs, so send(a, "code", "123") puts the extra code="123";
        // an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the service before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent await(String action) {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda hand the taken Intent out.
        waitFor(() -> (found[0] = take(action)) != null);
        return found[0];
    }

    void assertError(String action, String code) {
        assertEquals(code, await(action).getStringExtra("error_code"));
    }

    private Intent take(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            if (intent.getAction().equals(ACTION + action)) {
                // Returning right after the removal ends the iteration at once; each broadcast is
                // taken only once, oldest first.
                received.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** The stand-in's first output line that starts with the prefix, such as "OTP carol". */
    String awaitLine(String prefix) {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (gatewayLines) {
                for (String line : gatewayLines) {
                    if (line.startsWith(prefix)) {
                        gatewayLines.remove(line);
                        found[0] = line;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 seconds of wall-clock time, idling the main looper before
        // each check; when time runs out the test fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }
}
