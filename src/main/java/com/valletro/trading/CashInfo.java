/*
 * Reply type for cash information, with no accessors beyond those of Response.
 */
package com.valletro.trading;

public class CashInfo extends Response {
}
