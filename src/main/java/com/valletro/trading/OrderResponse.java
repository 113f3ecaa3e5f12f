/*
 * Reply to a placed order, type 501, with generic accessors only.
 */
package com.valletro.trading;

public class OrderResponse extends Response {
}
