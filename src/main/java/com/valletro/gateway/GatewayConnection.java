/*
 * Specializes the trading connection for the broker's gateway. Each reply's numeric type picks the
 * Response subclass that parses it. When a resource bundle is set, error messages are replaced
 * with the bundle's localized texts.
 */
package com.valletro.gateway;

import com.valletro.trading.AccountSummary;
import com.valletro.trading.BcanResponse;
import com.valletro.trading.CashInfo;
import com.valletro.trading.ChallengeResponse;
import com.valletro.trading.CurrencyCashInfo;
import com.valletro.trading.LoginResponse;
import com.valletro.trading.OrderActionResponse;
import com.valletro.trading.OrderDetails;
import com.valletro.trading.OrderResponse;
import com.valletro.trading.OrderStatusList;
import com.valletro.trading.PositionResponse;
import com.valletro.trading.Response;
import com.valletro.trading.SessionResponse;
import com.valletro.trading.client.TradingConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ResourceBundle;

/** The connection to the broker's trading gateway: its reply classes, and error texts in the user's language. */
public class GatewayConnection extends TradingConnection {

    /**
     * Null until set, and while it is null the gateway's error texts pass through unchanged.
     */
    private ResourceBundle resourceBundle;

    /** From now on, an error reply's message is the bundle's text for its code, where the bundle has one. */
    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    @Override
    protected Response createResponse(JSONObject reply) throws JSONException {
        Response response;
        // A missing "type" throws JSONException; an unmapped type such as 999 falls to a plain
        // Response, so only the generic accessors work on it.
        switch (reply.getInt("type")) {
            case 515: response = new SessionResponse(); break;
            // Several types share one class: 516 and 523 both yield a ChallengeResponse.
            case 516: case 523: response = new ChallengeResponse(); break;
            case 500: case 517: case 524: response = new LoginResponse(); break;
            case 501: response = new OrderResponse(); break;
            case 502: case 503: response = new OrderActionResponse(); break;
            case 504: response = new OrderStatusList(); break;
            case 505: response = new OrderDetails(); break;
            case 506: response = new AccountSummary(); break;
            case 507: response = new CashInfo(); break;
            case 508: response = new CurrencyCashInfo(); break;
            case 509: response = new PositionResponse(); break;
            case 603: response = new BcanResponse(); break;
            default: response = new Response();
        }
        // Must run before the error check, since the error code is read from the parsed fields.
        response.read(reply);
        String code = response.getErrorCode();
        // Field 11 is overwritten only when the reply has an error code and the bundle has a key
        // equal to it; otherwise the gateway's own message stays.
        if (resourceBundle != null && code != null && resourceBundle.containsKey(code)) {
            response.set(11, resourceBundle.getString(code));
        }
        return response;
    }
}
