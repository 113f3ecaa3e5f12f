/*
 * Position reply, type 509; values are read through Response.get or its rows.
 */
package com.valletro.trading;

public class PositionResponse extends Response {
}
