/*
 * Checks how the trading service starts against a gateway socket and reports failures. It covers
 * three cases: a listening loopback socket, a missing broker id, and a port with nothing behind
 * it. For the timeout case, a socket accepts the connection but never replies. Errors come back as
 * broadcast intents whose text is checked against the string resource for the language chosen in
 * settings.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.valletro.TCML.R;

import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;

public class TradingServiceStartTest extends GatewayTestCase {

    @Test
    public void startConnectsToTheGatewaySet() throws Exception {
        // Port 0 takes a free ephemeral port, and the backlog of 1 on loopback is enough for the
        // single connection the service opens.
        try (ServerSocket gateway = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            start("B1", gateway.getLocalPort());
            try (Socket accepted = gateway.accept()) {
                waitFor(() -> service.connection.isConnected());
            }
        }
    }

    @Test
    public void withNoBrokerIdTheServiceStopsItself() {
        start(null, gatewayPort);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedConnectionIsReportedInTheLanguageSet() throws Exception {
        int port;
        // Binding and then closing the socket yields a port that nothing listens on, so the
        // service's connect attempt is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        start("B1", port);
        assertEquals(app.getString(R.string.error_trading_gateway_refused_en), await("TOPTRADER_ERROR").getStringExtra("error_message"));
    }

    @Test
    public void requestWithNoReplyTimesOut() throws Exception {
        // Language 2 is expected to select the _tc message variant asserted below.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("language", 2).commit();
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            start("B1", silent.getLocalPort());
            waitFor(() -> service.connection.isConnected());
            // The connection is shortened so the unanswered session request fails quickly; the
            // socket is never read, so no reply ever arrives.
            service.connection.setTimeout(200);
            send("TOPTRADER_GETSESSION");
            assertEquals(app.getString(R.string.error_trading_gateway_timeout_tc), await("TOPTRADER_ERROR").getStringExtra("error_message"));
        }
    }
}
