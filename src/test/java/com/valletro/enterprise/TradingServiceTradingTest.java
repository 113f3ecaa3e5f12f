/*
 * Exercises the trading service's order, position, cash, BCAN, password and acknowledgement
 * handling. Each test logs in an account, broadcasts request actions and awaits the reply intent,
 * then reads the Response or list carried in its extras. Both the EBROKER_ and TOPTRADER_ prefixes
 * are used for the same kinds of request, and either is expected to be answered. Refusals are
 * checked by their error code on the error broadcast.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.valletro.android.model.OrderStatus;
import com.valletro.trading.Response;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

public class TradingServiceTradingTest extends GatewayTestCase {

    /**
     * Each argument is sent directly after its numeric key, and the last key is always paired with
     * "L".
     */
    private void order(String side, String stock, String price, String quantity) {
        send("TOPTRADER_PLACE_ORDER", "151", side, "150", stock, "101", price, "102", quantity, "152", "L");
    }

    private ArrayList<OrderStatus> orders() {
        send("EBROKER_ORDER_STATUS_REQUEST");
        // The extra is cast unchecked to the list type, so a reply carrying another type fails
        // only when an element is read.
        return (ArrayList<OrderStatus>) await("EBROKER_ORDER_STATUS_RESPONSE").getSerializableExtra("stock_list");
    }

    @Test
    public void placeOrderIsBookedOrRefusedByTheGatewayRules() {
        login("alice");
        order("B", "0700", "400", "100");
        await("TOPTRADER_ORDER_RESPONSE");
        // Quantity 0 is expected to be refused with 32 and quantity 1200 with 33, while 5000
        // shares of 0005 are refused with 34.
        order("B", "0700", "400", "0");
        assertError("TOPTRADER_ERROR", "32");
        order("B", "0700", "400", "1200");
        assertError("TOPTRADER_ERROR", "33");
        order("S", "0005", "60", "5000");
        assertError("TOPTRADER_ERROR", "34");
    }

    @Test
    public void orderStatusListsEachOrderPlaced() {
        login("alice");
        order("B", "0700", "400", "100");
        order("S", "0005", "60", "1000");
        ArrayList<OrderStatus> orders = orders();
        assertEquals(2, orders.size());
        OrderStatus sell = orders.get(1);
        // Orders are listed in placement order and numbered from 1, so the second order placed is
        // "2".
        assertEquals("2", sell.getOrderNo());
        assertEquals("0005", sell.getStockCode());
        assertEquals("60", sell.getPrice());
        assertEquals("1000", sell.getQuantity());
        assertEquals("0", sell.getFilledQuantity());
        assertFalse(sell.isBuy());
        assertTrue(orders.get(0).isBuy());
        assertEquals("Q", sell.getStatus());
        // Only the lengths of date and time are fixed, so the check holds for whatever clock value
        // the service stamps.
        assertEquals(10, sell.getDate().length());
        assertEquals(8, sell.getTime().length());
    }

    @Test
    public void updateAndCancelChangeAnOpenOrderOnly() {
        login("alice");
        order("B", "0700", "400", "100");
        await("TOPTRADER_ORDER_RESPONSE");
        // Order 1 is amended to quantity 200 and price 390, and only the quantity change is
        // asserted afterwards.
        send("EBROKER_UPDATE_ORDER", "100", "1", "102", "200", "101", "390", "2", "0");
        await("TOPTRADER_ORDER_RESPONSE");
        assertEquals("200", orders().get(0).getQuantity());

        send("TOPTRADER_CANCEL_ORDER", "100", "1");
        await("TOPTRADER_ORDER_RESPONSE");
        assertEquals("C", orders().get(0).getStatus());
        // Cancelling the same order twice gives 31, while an order number that was never placed
        // gives 30.
        send("TOPTRADER_CANCEL_ORDER", "100", "1");
        assertError("TOPTRADER_ERROR", "31");
        send("EBROKER_CANCEL_ORDER", "100", "99");
        assertError("TOPTRADER_ERROR", "30");
    }

    @Test
    public void orderDetailsGiveTheOrder() {
        login("alice");
        order("B", "0700", "400", "100");
        await("TOPTRADER_ORDER_RESPONSE");
        send("TOPTRADER_ORDER_DETAILS_REQUEST", "100", "1");
        Response details = (Response) await("EBROKER_ORDER_DETAILS_RESPONSE").getSerializableExtra("order_details");
        // Values are read by numeric key, and key 150 returns the stock code given when the order
        // was placed.
        assertEquals("0700", details.get(150));
        assertEquals("Tencent", details.get(153));
    }

    @Test
    public void positionListsHoldingsOrComesWithError130() {
        login("alice");
        send("EBROKER_POSITION_REQUEST");
        Intent reply = await("EBROKER_POSITION_RESPONSE");
        // The reply is addressed to the app's own package, so the position broadcast is not
        // delivered elsewhere.
        assertEquals("holdings stay inside the app", app.getPackageName(), reply.getPackage());
        Response position = (Response) reply.getSerializableExtra("position");
        assertEquals(2, position.getCount());
        // A row must be selected with moveTo before get reads its fields.
        position.moveTo(0);
        assertEquals("4000", position.get(102));

        login("bob");
        send("TOPTRADER_POSITION_REQUEST");
        reply = await("EBROKER_POSITION_RESPONSE");
        assertEquals(app.getPackageName(), reply.getPackage());
        position = (Response) reply.getSerializableExtra("position");
        // An account with no position still gets a position reply, with 130 set as its error code
        // instead of rows.
        assertEquals("130", position.getErrorCode());
    }

    @Test
    public void cashIsOneCurrencyLessOpenBuysOrSeveralCurrencies() {
        login("bob");
        order("B", "0700", "10", "100");
        await("TOPTRADER_ORDER_RESPONSE");
        send("EBROKER_CASH_REQUEST");
        Response cash = (Response) await("EBROKER_CASH_RESPONSE").getSerializableExtra("cash_info");
        assertEquals("10000", cash.get(201));
        // A buy of 100 at 10 reserves 1000, so 10000 cash leaves 9000 available.
        assertEquals(9000.0, Double.parseDouble(cash.get(202)), 0.001);

        login("alice");
        send("TOPTRADER_CASH_REQUEST");
        // An account holding several currencies is answered with a different action and one row
        // per currency.
        cash = (Response) await("TOPTRADER_CURRENCY_CASH_RESPONSE").getSerializableExtra("currency_cash_info");
        assertEquals(2, cash.getCount());
    }

    @Test
    public void bcanComesFromTheGatewayOnceTradingIsAllowed() {
        login("alice");
        send("EBROKER_BCAN_REQUEST");
        assertEquals("BCAN-A1001", await("EBROKER_BCAN_RESPONSE").getStringExtra("bcan"));

        login("carol");
        send("EBROKER_BCAN_REQUEST");
        assertError("EBROKER_ERROR", "20");
    }

    @Test
    public void changePasswordNeedsTheCurrentOne() {
        login("alice");
        send("EBROKER_CHANGE_PASSWORD_REQUEST", "message", "alice-new");
        await("EBROKER_CHANGE_PASSWORD_RESPONSE");
        send("EBROKER_CHANGE_PASSWORD_REQUEST", "message", "alice-third");
        assertError("TOPTRADER_ERROR", "72");
        // The second change fails with 72 because the stored account password is still the old
        // one, and updating it lets the change succeed.
        app.getTradingAccount().setPassword("alice-new");
        send("EBROKER_CHANGE_PASSWORD_REQUEST", "message", "alice-third");
        await("EBROKER_CHANGE_PASSWORD_RESPONSE");
    }

    @Test
    public void ackSchedulesOrCancelsTheTimeoutThatLogsOut() {
        login("alice");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        send("EBROKER_ACK");
        // EBROKER_ACK schedules an alarm, and a TOPTRADER_ACK broadcast with flag true cancels it
        // again.
        assertNotNull(alarms.getNextScheduledAlarm());
        Intent ack = new Intent(ACTION + "TOPTRADER_ACK").putExtra("flag", true);
        app.sendBroadcast(ack);
        waitFor(() -> alarms.getNextScheduledAlarm() == null);

        send("EBROKER_ACK");
        Intent timeout = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // The alarm's saved intent is handed to the service as a start command to simulate the
        // alarm firing, which is expected to drop the connection.
        controller.withIntent(timeout).startCommand(0, 1);
        assertFalse(service.connection.isConnected());
    }
}
