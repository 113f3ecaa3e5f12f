/*
 * Holds the credentials and session of the account being logged in; MWinner keeps a single
 * instance that screens and the service read and change in place.
 */
package com.valletro.android.model;

/** The account being logged in: filled by the login screen, completed by the trading service. */
public class TradingAccount {

    private String loginId;
    /**
     * The login tests set these before sending a login action, and a wrong value makes the gateway
     * return an error reply.
     */
    private String password;
    private String secondPassword;
    /**
     * Null until a login reply supplies one; the heartbeat line printed by the gateway carries
     * this value.
     */
    private String sessionId;
    /**
     * Account code and client name are filled from the login reply, as the second-password test
     * checks.
     */
    private String accountCode;
    private String accountNo;
    private String clientName;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecondPassword() {
        return secondPassword;
    }

    public void setSecondPassword(String secondPassword) {
        this.secondPassword = secondPassword;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
}
