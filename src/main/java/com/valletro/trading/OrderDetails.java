/*
 * Reply for one order's details; values are read through Response.get.
 */
package com.valletro.trading;

public class OrderDetails extends Response {
}
