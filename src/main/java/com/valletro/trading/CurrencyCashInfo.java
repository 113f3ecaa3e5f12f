/*
 * Per-currency cash reply, with no accessors beyond those of Response.
 */
package com.valletro.trading;

public class CurrencyCashInfo extends Response {
}
