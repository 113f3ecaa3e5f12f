/*
 * Runs a background Android service that owns one trading gateway connection, turns broadcast
 * intents from the app into gateway requests, and turns gateway replies back into broadcasts.
 * onStart builds the connection once and connects it on an AsyncTask. actionReceiver maps each
 * action to a request method, and each request method builds a Message bound to one
 * Message.Callback and sends it with a numeric type code. The callbacks update the shared session,
 * account and profile objects and broadcast success or error intents. Login runs in a chain,
 * session request to challenge to encoded password to session update, or challenge to second
 * password to loginCallback; order, heartbeat and logout paths then read the stored session. ACK
 * broadcasts arm or cancel a one-minute alarm that restarts the service with a timeout extra, and
 * that restart leads to logout.
 */
package com.valletro.enterprise;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valletro.TCML.R;
import com.valletro.android.CommonUtils;
import com.valletro.android.PasswordEncoder;
import com.valletro.android.SettingManager;
import com.valletro.android.TradingHelper;
import com.valletro.android.model.OrderStatus;
import com.valletro.android.model.TradingAccount;
import com.valletro.android.model.UserProfile;
import com.valletro.android.model.UserSetting;
import com.valletro.dzh.MWinner;
import com.valletro.gateway.GatewayConnection;
import com.valletro.net.transport.TransportConfig;
import com.valletro.net.transport.TransportFactory;
import com.valletro.trading.AccountSummary;
import com.valletro.trading.BcanResponse;
import com.valletro.trading.CashInfo;
import com.valletro.trading.ChallengeResponse;
import com.valletro.trading.CurrencyCashInfo;
import com.valletro.trading.LoginResponse;
import com.valletro.trading.Message;
import com.valletro.trading.OrderActionResponse;
import com.valletro.trading.OrderDetails;
import com.valletro.trading.OrderResponse;
import com.valletro.trading.OrderStatusList;
import com.valletro.trading.PositionResponse;
import com.valletro.trading.Response;
import com.valletro.trading.ResponseAdapter;
import com.valletro.trading.SessionResponse;
import com.valletro.trading.client.TradingConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

public class TradingService extends Service {
    
    /**
     * Indexed by the user setting's language value in changeLanguage, so the order English,
     * simplified, traditional must match the order of the two message-id arrays below.
     */
    public static final Locale[] LOCALES = new Locale[] {
        Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE
    }; 
    
    /**
     * Picked by sendGatewayError using the same language index as LOCALES; a language value
     * outside 0..2 would throw ArrayIndexOutOfBoundsException there.
     */
    private static final int[] refusedMessageIds = new int[] { R.string.error_trading_gateway_refused_en, R.string.error_trading_gateway_refused_sc, R.string.error_trading_gateway_refused_tc };
    
    private static final int[] timeoutMessageIds = new int[] { R.string.error_trading_gateway_timeout_en, R.string.error_trading_gateway_timeout_sc, R.string.error_trading_gateway_timeout_tc };
    
    private static boolean created = false;
    /**
     * Static, so every instance and the heartbeat thread see the same flag. Login success sets it
     * true, and logout and most login-failure callbacks set it false. The heartbeat loop reads it
     * only between 60-second sleeps, so after a stop the loop can still send one more heartbeat.
     */
    private static boolean polling = true;
    
    /**
     * Stays null until loginCallback or sessionUpdateCallback stores a reply. placeOrder,
     * updateOrder, cancelOrder and heartbeat read its session id without a null check, so they
     * need a completed login.
     */
    private LoginResponse session = null;
    private String lastCode = "";
    private String version = "1";
    /**
     * Used only in statusCallback to split each order time into a date string and a time string in
     * the device default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * True while an ACK timeout alarm is armed. onStart reads it to decide whether the alarm's
     * restart should log out, and onDestroy reads it to decide whether to end the process.
     */
    private boolean timedOut = false;
    private boolean reconnecting = false;
    /**
     * Copied from the logout intent's flag extra. onDestroy reads it so that a stop the user asked
     * for does not end the process, and then resets it.
     */
    private boolean logoutRequested = false;
    /**
     * Written only by sessionUpdateCallback's failure branch and read by the LOGIN_RESUME branch,
     * so a later resume can replay the last session-update error.
     */
    private String errorCode = "";
    private String errorMessage = "";
    /**
     * Created lazily in onStart, once per service instance. Every request method dereferences it
     * without a check, so no action may be handled before onStart has run.
     */
    TradingConnection connection;
    
    private Thread pollThread = null;
    
    /**
     * Sends its first heartbeat at once and then one every 60 s for as long as polling is true. An
     * interrupt is ignored, so only clearing polling ends the loop.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            while (polling) {
                heartbeat();
                try {
                    Thread.sleep(60000L); // 60 sec
                } catch (InterruptedException e) {}
            }
        }
    };
    
    
    /**
     * Runs on the main thread. Each action string handled here has to be listed in the
     * IntentFilter built in onCreate, or it is never delivered.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            if (action == null)
            	return;
            
            // Both login actions first ask for a status sync through statusCallback and then pass
            // the login steps to TradingHelper.
            if (action.equals("com.valletro.TCML.action.EBROKER_LOGIN") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_LOGIN")) {
                login();
            } else if (action.equals("com.valletro.TCML.action.EBROKER_LOGIN_RESUME")) {
            	
            	// Replays the current login state to a screen that resumes. With a stored session
            	// it sends a plain success broadcast, or a success broadcast carrying the reminder
            	// extras when a password reminder is present. With no session it only re-sends the
            	// stored error when its code is "72"; in every other case nothing is broadcast.
            	if (session != null) {
            		if (session.getPasswordReminder() == null) {
	                    sendAction("com.valletro.TCML.action.EBROKER_LOGIN_SUCCESS");
	                } else {
	                    Intent loginIntent = new Intent();
	                    loginIntent.setAction("com.valletro.TCML.action.EBROKER_LOGIN_SUCCESS");
	                    loginIntent.putExtra("type_id", session.getTypeId());
	                    loginIntent.putExtra("message", session.getMessage());
	                    loginIntent.putExtra("status", session.getStatus());
	                    loginIntent.putExtra("timer", session.getTimer());
	                    loginIntent.putExtra("password_reminder", session.getPasswordReminder());
	                    loginIntent.putExtra("password_reminder_option", session.getPasswordReminderOption());
	                    sendBroadcast(loginIntent);
	                }
            	} else if ("72".equals(errorCode)) {
					Intent loginIntent = new Intent();
		            loginIntent.setAction("com.valletro.TCML.action.EBROKER_ERROR");
		            loginIntent.putExtra("error_code", errorCode);
		            loginIntent.putExtra("error_message", errorMessage);
		            sendBroadcast(loginIntent);
				}
            } else if (action.equals("com.valletro.TCML.action.EBROKER_2FA")) {
            	
            	handleTwoFactor(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_PASSWORD_REMIND_REQUEST")) {
                handlePasswordRemind(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_RESEND_CODE_REQUEST")) {
                handleResendCode(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_RESEND_OTP")) {
                handleResendOtp(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_QUERY_LOGIN")) {
                handleQueryLogin(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_PLACE_ORDER") || action.equals("com.valletro.TCML.action.TOPTRADER_PLACE_ORDER")) {
                placeOrder(intent);
            } else if (action.equals("com.valletro.TCML.action.TOPTRADER_GETSESSION")) {
            	requestSession();
            } else if (action.equals("com.valletro.TCML.action.TOPTRADER_SECOND_PASSWORD")) {
            	requestSecondPassword();
            } else if (action.equals("com.valletro.TCML.action.EBROKER_LOGOUT")
                                || action.equals("com.valletro.TCML.action.TOPTRADER_LOGOUT")) {
                // The flag is stored before logout runs because logout can lead to stopSelf, and
                // onDestroy reads the flag afterwards.
                logoutRequested = intent.getBooleanExtra("flag", false);
                logout();
            } else if (action.equals("com.valletro.TCML.action.EBROKER_PLACE_ORDER")
                        || action.equals("com.valletro.TCML.action.TOPTRADER_PLACE_ORDER")) {
                placeOrder(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_CANCEL_ORDER") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_CANCEL_ORDER")) {
                cancelOrder(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_UPDATE_ORDER") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_UPDATE_ORDER")) {
                updateOrder(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_ORDER_STATUS_REQUEST") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_ORDER_STATUS_REQUEST")) {
                requestOrderStatus(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_POSITION_REQUEST") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_POSITION_REQUEST")) {
                requestPosition(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_CASH_REQUEST") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_CASH_REQUEST")) {
                requestCash();
            } else if (action.equals("com.valletro.TCML.action.EBROKER_ORDER_DETAILS_REQUEST") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_ORDER_DETAILS_REQUEST")) {
                requestOrderDetails(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_CHANGE_PASSWORD_REQUEST")) {
                changePassword(intent);
            } else if (action.equals("com.valletro.TCML.action.EBROKER_ACK") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_ACK")) {
                
                // flag true means the UI acknowledged, so the pending alarm is dropped. flag false
                // cancels and then re-arms the alarm, so only one alarm is pending and it fires 60
                // s after the last unacknowledged ACK. Example: false at 0 s and false again at 40
                // s gives an alarm at 100 s; a true at 70 s cancels it.
                if (intent.getBooleanExtra("flag", false)) {
                    timedOut = false;
                    cancelTimeout();
                } else {
                	
                    timedOut = true;
                    cancelTimeout();
                    scheduleTimeout();
                }
                
            } else if (action.equals("com.valletro.TCML.action.EBROKER_CHANGE_LANGUAGE") 
            			|| action.equals("com.valletro.TCML.action.TOPTRADER_CHANGE_LANGUAGE")) {
                changeLanguage();
            } else if (action.equals("com.valletro.TCML.action.EBROKER_BCAN_REQUEST")) {
                requestBcan(intent);
            }
        }
    };
    
    /**
     * Runs the connect call off the main thread. The Boolean result is always true and nothing
     * reads it.
     */
    public class ConnectTask extends AsyncTask<Integer, Integer, Boolean> {
        
        @Override
        protected Boolean doInBackground(Integer... params) {
            
            connection.connect();
            return true;
        }
    }
    
    /**
     * Handles the reply to the type 523 second-password request. It treats the payload as a
     * ChallengeResponse, encodes the account's second password with the challenge data and code
     * through PasswordEncoder mode 2, and sends a type 524 request whose reply goes to
     * loginCallback.
     */
    Message.Callback verifyCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            
            if (payload instanceof Response) {
            	
                TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
                
                ChallengeResponse challenge = (ChallengeResponse) payload;
                String challengeCode = challenge.getChallengeCode();
                String encodedPassword = challenge.getChallengeData();
                
                encodedPassword = PasswordEncoder.encode(account.getSecondPassword(), encodedPassword, challengeCode, 2);
                
                Message request = connection.createMessage(loginCallback);
                request.put(54, account.getSessionId());
                request.put(55, encodedPassword);
                connection.send((short) 524, request);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            // On a rejected challenge it disconnects and stops the heartbeat loop before
            // broadcasting the error code and message.
            if (payload instanceof Response) {
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                connection.disconnect();
            	polling = false;
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);                
            }
        }
    };
    
    /**
     * Completes a login. It stores the LoginResponse as the session and copies the account code,
     * client name and user id and name into the application's account and profile. It starts the
     * heartbeat thread and the repeating session check, then broadcasts success.
     */
    Message.Callback loginCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            
            if (payload instanceof LoginResponse) {
                session = (LoginResponse) payload;
                MWinner application = (MWinner) getApplication();
                TradingAccount account = application.getTradingAccount();
                
                String accountCode = session.getAccountCode();
                // Only the first comma-separated segment is kept, so "A1,B2" becomes "A1". A null
                // code throws inside the try and is swallowed, so the account code is then set to
                // null.
                try {
                    // keep only the part before the first comma
                    accountCode = accountCode.split(",")[0];
                } catch (Exception e) {

                }
                
                String clientName = session.getClientName();
                account.setAccountCode(accountCode);
                account.setClientName(clientName);
                // The account number is cleared on every login, so placeOrder sends an empty
                // account number unless something else sets it later.
                account.setAccountNo("");
                UserProfile userProfile = application.getUserProfile();
                userProfile.setUserId(session.getUserId());
                // The raw user-name bytes become a String with the platform default charset before
                // CommonUtils.decodeText processes them.
                userProfile.setUserName(CommonUtils.decodeText(new String(session.getUserNameData())));

                // A new heartbeat thread starts only when none is running, so a repeated login
                // reuses the live loop and only sets polling back to true.
                if (pollThread == null || !pollThread.isAlive()) {
                    polling = true;
                    pollThread = new Thread(heartbeatTask);
                    pollThread.start();
                }
                // Every login posts another run. Because each run removes all pending copies
                // before it re-posts itself, two chains collapse into one after their first run.
                handler.post(sessionCheckTask);

                sendAction("com.valletro.TCML.action.TOPTRADER_LOGIN_SUCCESS");
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                connection.disconnect();
        	    polling = false;
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Handles the type 515 session reply by storing the new session id on the account. It then
     * asks for a login challenge (type 516) with the session id, the login id and the server time
     * formatted as a 14-digit yyyyMMddHHmmss string. The reply goes to queryLoginCallback.
     */
    Message.Callback sessionCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            
            if (payload instanceof Response) {
                
                ((Response) payload).print(System.err);
                TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
				
                String sessionId = ((SessionResponse) payload).getSessionId();
                account.setSessionId(sessionId);
                
                Message request = connection.createMessage(queryLoginCallback);
                request.put(54, sessionId);
                request.put(0, account.getLoginId());
                
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(CommonUtils.getServerTime());
                String dt = timestampFormat.format(cal.getTime());
                
                request.put(21, dt);
                connection.send((short) 516, request);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            // Unlike the other login-step failures, this one keeps the connection open and the
            // heartbeat running; it only broadcasts the error.
            if (payload instanceof Response) {
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Heartbeat replies are ignored on both success and failure, so a failed heartbeat never
     * changes any state.
     */
    Message.Callback noopCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {

        }

        @Override
        public void onFailure(Message message, Object payload) {

        }
    };
    
    /**
     * Handles a login challenge, either from sessionCallback's type 516 request or from
     * handleQueryLogin. It encodes the account's main password with the challenge through
     * PasswordEncoder mode 2 and sends a type 500 request whose reply goes to
     * sessionUpdateCallback.
     */
    Message.Callback queryLoginCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            
            if (payload instanceof Response) {
                TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
                
                ChallengeResponse challenge = (ChallengeResponse) payload;
                String challengeCode = challenge.getChallengeCode();
                String encodedPassword = challenge.getChallengeData();
                
                encodedPassword = PasswordEncoder.encode(account.getPassword(), encodedPassword, challengeCode, 2);
                
                Message request = connection.createMessage(sessionUpdateCallback);
                request.put(54, account.getSessionId());
                request.put(55, encodedPassword);
                connection.send((short) 500, request);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                connection.disconnect();
            	polling = false;
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);                
            }
        }
    };
    
    Message.Callback sessionUpdateCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            // The stored session is replaced only when none exists or the session id has changed;
            // a reply with the same id keeps the current object. This path broadcasts nothing and
            // starts no heartbeat.
            if (payload instanceof LoginResponse) {
                if (session == null) {
                    session = (LoginResponse) payload;
                } else if (((LoginResponse) payload).getSessionId().equals(session.getSessionId())) {
                    return;
                } else {
                    session = (LoginResponse) payload;
                }
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            // The code and message are kept in fields as well as broadcast, so the LOGIN_RESUME
            // branch can replay the error later.
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                errorCode = error.getErrorCode();
                errorMessage = error.getErrorMessage();
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                connection.disconnect();
            	polling = false;
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Reports the result of the type 518 reminder request. Success sends an empty response action,
     * and failure uses the EBROKER error action rather than the TOPTRADER one.
     */
    Message.Callback passwordRemindCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_PASSWORD_REMIND_RESPONSE");
                sendBroadcast(intent);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Same pattern for the type 519 resend-code request: an empty response action on success, and
     * the EBROKER error action on failure.
     */
    Message.Callback resendCodeCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_RESEND_CODE_RESPONSE");
                sendBroadcast(intent);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Success of the type 520 request is silent, so only a failure reaches the UI.
     */
    Message.Callback resendOtpCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };

    Message.Callback ackCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            if (payload instanceof Response) {
                
                ((Response) payload).print(System.err);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Success sends an empty change-password response action and failure sends TOPTRADER_ERROR;
     * the payload is printed to stderr before either.
     */
    Message.Callback changePasswordCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            if (payload instanceof Response) {
                
            	((Response) payload).print(System.err);
            }
            
            if (payload instanceof Response) {
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_CHANGE_PASSWORD_RESPONSE");
                sendBroadcast(intent);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Shared by place, update and cancel. Both reply types lead to the same empty action, so
     * receivers cannot tell which operation finished or read its result from this intent. Any
     * other payload type is dropped.
     */
    Message.Callback orderCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            if (payload instanceof Response) {
                
                ((Response) payload).print(System.err);
            }
            
            Intent intent = null;
            if (payload instanceof OrderResponse) {
                intent = new Intent();
            } else if (payload instanceof OrderActionResponse) {
                intent = new Intent();
            } else {
                return;
            }
            intent.setAction("com.valletro.TCML.action.TOPTRADER_ORDER_RESPONSE");
            sendBroadcast(intent);
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Success sends the whole PositionResponse. setPackage restricts delivery to this app's own
     * receivers.
     */
    Message.Callback positionCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            if (payload instanceof Response) {
                
                ((Response) payload).print(System.err);
            }
            
            if (payload instanceof PositionResponse) {
                PositionResponse info = (PositionResponse) payload;
                
	            Intent intent = new Intent();
	            intent.setAction("com.valletro.TCML.action.EBROKER_POSITION_RESPONSE");
	            intent.setPackage(getPackageName());
	            intent.putExtra("position", info);
	            sendBroadcast(intent);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            Intent intent = null;
            if (payload instanceof PositionResponse) {
                
                PositionResponse info = (PositionResponse) payload;

                // A PositionResponse that fails with code "130" is delivered as an ordinary
                // position response and returns early. Every other failure becomes a TOPTRADER
                // error.
                if (info.getErrorCode().equals("130")) {
                    intent = new Intent();
                    intent.setAction("com.valletro.TCML.action.EBROKER_POSITION_RESPONSE");
                    intent.setPackage(getPackageName());
                    intent.putExtra("position", info);
                    sendBroadcast(intent);
                    return;
                }
            }
            if (payload instanceof Response) {
                Response error = (Response) payload;
                intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Success forwards only the BCAN value taken from a BcanResponse. Failure uses the EBROKER
     * error action.
     */
    Message.Callback bcanCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {
            if (payload instanceof Response) {
                
                ((Response) payload).print(System.err);
            }
            
            if (payload instanceof BcanResponse) {
                BcanResponse info = (BcanResponse) payload;
	            Intent intent = new Intent();
	            intent.setAction("com.valletro.TCML.action.EBROKER_BCAN_RESPONSE");
	            intent.putExtra("bcan", info.getBcan());
	            sendBroadcast(intent);
            }
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };
    
    /**
     * Shared by the cash, order-status, order-details and login status-sync requests, so the
     * branch taken depends on the payload's runtime type and not on which request was sent. An
     * AccountSummary is stored in a static field of EnterpriseBaseActivity with no broadcast.
     * Unknown types are dropped.
     */
    Message.Callback statusCallback = new ResponseAdapter() {
        
        @Override
        public void onSuccess(Message message, Object payload) {

            if (payload instanceof Response) {
                ((Response) payload).print(System.err);
            }

            Intent intent = null;
            if (payload instanceof AccountSummary) {

                EnterpriseBaseActivity.accountSummary = (AccountSummary) payload;
                return;

            } else if (payload instanceof CashInfo) {

                CashInfo info = (CashInfo) payload;
                intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_CASH_RESPONSE");
                intent.putExtra("cash_info", info);

            } else if (payload instanceof CurrencyCashInfo) {
                CurrencyCashInfo info = (CurrencyCashInfo) payload;
                
                intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_CURRENCY_CASH_RESPONSE");
                intent.putExtra("currency_cash_info", info);
                
            } else if (payload instanceof OrderStatusList) {
                OrderStatusList res = (OrderStatusList) payload;
                ArrayList<OrderStatus> stockList = new ArrayList<OrderStatus>();
                // OrderStatusList behaves as a cursor: moveTo(i) selects row i and the getters
                // then read that row. A count of 0 still broadcasts an empty list.
                for (int i = 0, count = res.getCount(); i < count; i++) {
                    res.moveTo(i);
                    OrderStatus orderStatus = new OrderStatus();
                    orderStatus.setOrderNo(res.getOrderNo());
                    orderStatus.setStockCode(res.getStockCode());
                    orderStatus.setStockName(res.getStockName());
                    orderStatus.setPrice(res.getPrice());
                    orderStatus.setQuantity(res.getQuantity());
                    orderStatus.setFilledQuantity(res.getFilledQuantity());
                    // Only side 'B' marks the order as a buy; any other character is stored as
                    // not-buy.
                    orderStatus.setBuy(res.getSide() == 'B');
                    orderStatus.setStatus(res.getStatus());

                    // One Calendar gives three values. For example, 09:30:05 becomes time
                    // "09:30:05", the matching yyyy-MM-dd date string, and the epoch milliseconds
                    // used as the timestamp.
                    Calendar cal = res.getOrderTime();
                    orderStatus.setDate(dateFormat.format(cal.getTime()));
                    orderStatus.setTime(timeFormat.format(cal.getTime()));
                    orderStatus.setTimestamp(cal.getTimeInMillis());
                    stockList.add(orderStatus);
                }
                intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_ORDER_STATUS_RESPONSE");
                intent.putExtra("stock_list", stockList);
            } else if (payload instanceof PositionResponse) {
                PositionResponse info = (PositionResponse) payload;
                intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_POSITION_RESPONSE");
                intent.putExtra("position", info);
            } else if (payload instanceof OrderDetails) {
                OrderDetails info = (OrderDetails) payload;
                intent = new Intent();
                intent.setAction("com.valletro.TCML.action.EBROKER_ORDER_DETAILS_RESPONSE");
                intent.putExtra("order_details", info);
            } else {
                return;
            }
            sendBroadcast(intent);
        }

        @Override
        public void onFailure(Message message, Object payload) {
            if (payload instanceof Response) {
                
                Response error = (Response) payload;
                Intent intent = new Intent();
                intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
                intent.putExtra("error_code", error.getErrorCode());
                intent.putExtra("error_message", error.getErrorMessage());
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Connection refusal and timeout are each reported as a localized error broadcast with a
     * message but no error code.
     */
    TradingConnection.ConnectionListener connectionListener = new TradingConnection.ConnectionListener() {

        @Override
        public void onConnectionRefused() {
            sendGatewayError(refusedMessageIds);
        }

        @Override
        public void onTimeout() {
            sendGatewayError(timeoutMessageIds);
        }
    };
    
    /**
     * Returns null, so the service can only be started, never bound; all communication goes
     * through broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Registers the receiver for the exact action list handled in actionReceiver. The receiver
     * lives as long as the service and is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valletro.TCML.action.EBROKER_LOGIN");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_LOGIN");
        filter.addAction("com.valletro.TCML.action.EBROKER_LOGIN_RESUME");
        filter.addAction("com.valletro.TCML.action.EBROKER_2FA");
        filter.addAction("com.valletro.TCML.action.EBROKER_PASSWORD_REMIND_REQUEST");
        filter.addAction("com.valletro.TCML.action.EBROKER_RESEND_CODE_REQUEST");
        filter.addAction("com.valletro.TCML.action.EBROKER_RESEND_OTP");
        filter.addAction("com.valletro.TCML.action.EBROKER_QUERY_LOGIN");
        filter.addAction("com.valletro.TCML.action.EBROKER_PLACE_ORDER");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_PLACE_ORDER");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_GETSESSION");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_SECOND_PASSWORD");
        filter.addAction("com.valletro.TCML.action.EBROKER_LOGOUT");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_LOGOUT");
        filter.addAction("com.valletro.TCML.action.EBROKER_CANCEL_ORDER");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_CANCEL_ORDER");
        filter.addAction("com.valletro.TCML.action.EBROKER_UPDATE_ORDER");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_UPDATE_ORDER");
        filter.addAction("com.valletro.TCML.action.EBROKER_ORDER_STATUS_REQUEST");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_ORDER_STATUS_REQUEST");
        filter.addAction("com.valletro.TCML.action.EBROKER_POSITION_REQUEST");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_POSITION_REQUEST");
        filter.addAction("com.valletro.TCML.action.EBROKER_CASH_REQUEST");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_CASH_REQUEST");
        filter.addAction("com.valletro.TCML.action.EBROKER_ORDER_DETAILS_REQUEST");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_ORDER_DETAILS_REQUEST");
        filter.addAction("com.valletro.TCML.action.EBROKER_CHANGE_PASSWORD_REQUEST");
        filter.addAction("com.valletro.TCML.action.EBROKER_ACK");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_ACK");
        filter.addAction("com.valletro.TCML.action.EBROKER_CHANGE_LANGUAGE");
        filter.addAction("com.valletro.TCML.action.TOPTRADER_CHANGE_LANGUAGE");
        filter.addAction("com.valletro.TCML.action.EBROKER_BCAN_REQUEST");

        registerReceiver(actionReceiver, filter);
    }
    
    @Override
    public void onDestroy() {
        
    	created = false;
    	super.onDestroy();
    	// The receiver is unregistered first, and any exception from that call is swallowed.
    	Log.e("TradingService", "onDestroy isTimeout:"+ timedOut);
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
        }
        
        // When an ACK timeout is still pending and no logout was asked for, the whole process is
        // ended instead of a normal stop. After a requested logout the flag is reset, so a later
        // destroy is judged on its own.
        if(timedOut && !logoutRequested){
        	
	        try {
	            android.os.Process.killProcess(android.os.Process.myPid());
	            System.exit(0);
	        } catch (Exception e) {
	        }
        }
        
        logoutRequested = false;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // The alarm from scheduleTimeout restarts the service with timeout=true. It logs out only
        // if timedOut is still true; otherwise the intent falls through to the normal start path.
        if (intent != null && intent.getBooleanExtra("timeout", false) && this.timedOut) {
            logout();
            return;
        }
        
        MWinner application = (MWinner) getApplication();
        
        // With no broker id the service stops at once and never builds a connection.
        if (application.getBrokerId() == null) {
        	stopSelf();
        } else {
        	// The connection is built only once per instance, and later starts reuse it. A
        	// transport config is created only when a gateway host is set; otherwise
        	// createTransport gets null.
        	if (connection == null) {
                connection = new GatewayConnection();
                TransportFactory factory = new TransportFactory();
                TransportConfig config = null;
                if (application.getGatewayHost() != null && application.getGatewayHost().length() > 0) {
                    // The config takes the application's host and port, two empty strings, a fixed
                    // endpoint and port, and a 60000 value.
                    config = factory.createConfig(application.getGatewayHost(), application.getGatewayPort(), "", "", "203.0.113.10:8443", 8443, 60000);
                }
                
                connection.setTransport(factory.createTransport(config));
                // Sets a 60-second request timeout; the gateway timeout callback is reported
                // through connectionListener.onTimeout.
                connection.setTimeout(60000L);
                connection.setConnectionListener(connectionListener);
            }

            // A start that arrives while already connected does nothing further, so repeated
            // starts do not open a second connection.
            if (!connection.isConnected()) {
                // Connect on a background thread
                new ConnectTask().execute(0);
            }
        }
    }
    
    private void sendGatewayError(int[] messageIds) {
        Intent intent = new Intent();
        intent.setAction("com.valletro.TCML.action.TOPTRADER_ERROR");
        // The message array index is the saved language setting, so the error text follows the
        // user's chosen language and not the device locale.
        intent.putExtra("error_message", getString(messageIds[SettingManager.getUserSetting(this).getLanguage()]));
        sendBroadcast(intent);
    }
    
    private void sendAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }
    
    /**
     * Arms an RTC_WAKEUP alarm 60 s ahead that restarts this service with timeout=true. Request
     * code 0 with FLAG_CANCEL_CURRENT drops any earlier pending intent, so only one alarm stays
     * pending.
     */
    private void scheduleTimeout() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, TradingService.class);
        intent.putExtra("timeout", true);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, pendingIntent);
    }
    
    private void cancelTimeout() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The intent has no timeout extra, but PendingIntent matching ignores extras, so it
        // targets the same pending intent that scheduleTimeout created.
        Intent intent = new Intent(this, TradingService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
    
    private void login() {
    	
        requestStatusSync();
        TradingHelper.startLogin(this);
    }
    
    /**
     * Sends the second-factor code as field 57 in a type 517 request. Its reply goes to
     * loginCallback, so success runs the same session setup as a normal login.
     */
    private void handleTwoFactor(Intent intent) {
        
        Message request = createLoginRequest(loginCallback);
        request.put(57, intent.getStringExtra("code"));
        connection.send((short) 517, request);
    }
    
    private void handlePasswordRemind(Intent intent) {
        Message request = createLoginRequest(passwordRemindCallback);
        request.put(70, intent.getStringExtra("option"));
        connection.send((short) 518, request);
    }
    
    private void handleResendCode(Intent intent) {
        connection.send((short) 519, createLoginRequest(resendCodeCallback));
    }
    
    private void handleResendOtp(Intent intent) {
        connection.send((short) 520, createLoginRequest(resendOtpCallback));
    }
    
    private void handleQueryLogin(Intent intent) {
        connection.send((short) 516, createLoginRequest(queryLoginCallback));
    }
    
    /**
     * Builds the common base for the login-step requests from the account's current session id and
     * login id; each caller adds its own fields.
     */
    private Message createLoginRequest(Message.Callback callback) {
        TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
        Message request = connection.createMessage(callback);
        request.put(54, account.getSessionId());
        request.put(0, account.getLoginId());
        return request;
    }
    
    /**
     * Copies the order fields from string extras keyed by the same numbers. Field 34 is added only
     * when present. The session id comes from the stored session and not from the account, so a
     * login must have completed.
     */
    private void placeOrder(Intent intent) {
        TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
        Message request = connection.createMessage(orderCallback);
        request.put(151, intent.getStringExtra("151"));
        request.put(101, intent.getStringExtra("101"));
        request.put(102, intent.getStringExtra("102"));
        request.put(150, intent.getStringExtra("150"));
        request.put(152, intent.getStringExtra("152"));
        if (intent.getStringExtra("34") != null) {
            request.put(34, intent.getStringExtra("34"));
        }
        request.put(54, session.getSessionId());
        request.put(0, account.getAccountCode());
        request.put(56, account.getAccountNo());
        
        connection.send((short) 501, request);
    }
    
    /**
     * Starts the session-based login chain with an empty type 515 request; sessionCallback takes
     * over from its reply.
     */
    private void requestSession() {
        Message request = connection.createMessage(sessionCallback);
        connection.send((short) 515, request);
    }
    
    /**
     * Starts the second-password path: a type 523 request with the account session id, whose
     * challenge reply goes to verifyCallback.
     */
    private void requestSecondPassword() {
        TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
        Message request = connection.createMessage(verifyCallback);
        
        request.put(54, account.getSessionId());
        
        connection.send((short) 523, request);
    }
    
    private void changePassword(Intent intent) {
        TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
        String message = intent.getStringExtra("message");
        // A missing "message" extra is sent as an empty new password. The old password comes from
        // the stored account.
        String newPassword = message != null ? message : "";
        intent.getStringExtra("old_pwd");
        Message request = connection.createMessage(changePasswordCallback);
        request.put(0, account.getLoginId());
        request.put(52, "Internet");
        request.put(300, account.getPassword());
        request.put(301, newPassword);
        
        connection.send((short) 513, request);
    }
    
    private void logout() {
        
        // The heartbeat loop is stopped only when a thread was started; otherwise the static flag
        // is left unchanged.
        if (pollThread != null) {
            polling = false;
        }
        
        // With no session or a blank session id, the service disconnects and stops itself. With a
        // session, a live connection is only disconnected and the service keeps running; it stops
        // itself only when already disconnected.
        if (session == null || session.getSessionId() == null || session.getSessionId().trim().equals("")) {
            connection.disconnect();
            stopSelf();
        } else {
            if (connection.isConnected()) {
                connection.disconnect();
                polling = false;
            } else {
                stopSelf();
            }
        }
    }
    
    /**
     * Runs on the heartbeat thread, not the main thread. It sends type 1000 with the session id
     * and ignores the reply.
     */
    private void heartbeat() {
        Message request = connection.createMessage(noopCallback);
        request.put(54, session.getSessionId());
        connection.send((short) 1000, request);
    }
    
    private void updateOrder(Intent intent) {
        Message request = connection.createMessage(orderCallback);
        request.put(100, intent.getStringExtra("100"));
        request.put(102, intent.getStringExtra("102"));
        request.put(101, intent.getStringExtra("101"));
        request.put(54, session.getSessionId());
        // Field 2 is copied as the raw extras value, so a non-string value keeps its type in the
        // request.
        request.put(2, intent.getExtras().get("2"));
        
        connection.send((short) 502, request);
    }
    
    /**
     * A cancel sends only the order number and the session id; its reply is handled by the shared
     * orderCallback.
     */
    private void cancelOrder(Intent intent) {
        Message request = connection.createMessage(orderCallback);
        request.put(100, intent.getStringExtra("100"));
        request.put(54, session.getSessionId());

        connection.send((short) 503, request);
    }
    
    /**
     * Its reply comes back through statusCallback, so a CashInfo or CurrencyCashInfo payload
     * decides which action is broadcast.
     */
    private void requestCash() {
        TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
        Message request = connection.createMessage(statusCallback);
        request.put(0, account.getLoginId());
        connection.send((short) 507, request);
    }
    
    /**
     * Sends no fields at all, so the gateway finds the account from the connection itself; the
     * intent argument is not used.
     */
    private void requestOrderStatus(Intent intent) {
        Message request = connection.createMessage(statusCallback);

        connection.send((short) 504, request);
    }
    
    /**
     * Unlike the other status queries it uses positionCallback, so a failure with code "130" is
     * still delivered as a position response.
     */
    private void requestPosition(Intent intent) {
        TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
        Message request = connection.createMessage(positionCallback);
        request.put(0, account.getLoginId());
        connection.send((short) 509, request);
    }
    
    /**
     * Sends the order number from extra "100" as field 100; an OrderDetails reply is broadcast
     * through statusCallback.
     */
    private void requestOrderDetails(Intent intent) {
        Message request = connection.createMessage(statusCallback);
        request.put(100, intent.getStringExtra("100"));
        connection.send((short) 505, request);
    }
    
    /**
     * Sent at the start of every login. Its reply goes through statusCallback, where an
     * AccountSummary payload fills EnterpriseBaseActivity's static summary.
     */
    private void requestStatusSync() {
        Message request = connection.createMessage(statusCallback);
        
        connection.send((short) 506, request);
    }

    private void requestBcan(Intent intent) {
        TradingAccount account = ((MWinner) getApplication()).getTradingAccount();
        Message request = connection.createMessage(bcanCallback);
        // The request carries a fixed command string and the login id; the reply goes to
        // bcanCallback.
        request.put(33, "LoadAccountBCAN");
        request.put(0, account.getLoginId());
        connection.send((short) 603, request);
    }
    
    /**
     * Changes the locale of the gateway's resource bundle only when the connection is a
     * GatewayConnection; other connection types are left as they are.
     */
    private void changeLanguage() {
        UserSetting settings = SettingManager.getUserSetting(this);
        if (connection instanceof GatewayConnection) {
            ((GatewayConnection) connection).setResourceBundle(ResourceBundle.getBundle("resource.text/common", LOCALES[settings.getLanguage()]));
        }
    }
    
    /**
     * Created when the service is constructed, so it posts to the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Broadcasts CHECK_SESSION every 10 s after the first login and keeps doing so until the
     * process ends. The task removes its own pending copies before re-posting, so only one chain
     * runs.
     */
    private Runnable sessionCheckTask = new Runnable() {

        @Override
        public void run() {
            
            Intent intent = new Intent();
            intent.setAction("com.valletro.TCML.action.CHECK_SESSION");
            sendBroadcast(intent);
            
            handler.removeCallbacks(sessionCheckTask);
            handler.postDelayed(sessionCheckTask, 10000L);
        }
    };
}
